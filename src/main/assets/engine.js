// The story engine. RhinoJSBridge evaluates this file, calls createEngine() and then talks to the
// global `engine`. A chapter is a set of waypoints (from the waypoints file, fetched one at a time
// through native_requestWaypoint); triggering a waypoint appends its nodes to the sequence, each
// available after its delay (seconds, scaled by the game speed). A choice node names a category
// whose actions are the waypoints it can lead to. The game data's `story` holds the variables.
// Values handed to Java stay plain strings (literals, parsed JSON or String(...)) where Java casts.

var engine = null;

function createEngine() {
    engine = new Engine();
    return true;
}

var SPEEDS = { Normal: 1, Fast: 0.25, SuperFast: 0 };

function GameData(data) {
    this.data = data;
}

// gameOverState(value) sets the flag, gameOverState() reads it.
GameData.prototype.gameOverState = function (value) {
    if (arguments.length > 0) {
        this.data.gameOver = value === true;
    }
    return this.data.gameOver === true;
};

function Engine() {
    this._categories = {};
    this._waypoints = {};
    this._language = 'en';
    this._playerData = { sequence: [], simpleSequence: [], history: [], speed: 'Normal' };
    this._gameData = new GameData({ story: {} });
}

Engine.prototype.loadCategories = function (categories) {
    for (var i = 0; i < categories.length; i++) {
        this._categories[categories[i].identifier] = categories[i];
    }
    return true;
};

Engine.prototype.getCategoryMap = function () {
    return this._categories;
};

Engine.prototype.setLanguage = function (language) {
    this._language = language;
    return true;
};

// Waypoints already fetched are dropped so the next ones come in the new language.
Engine.prototype.changeLanguage = function (language) {
    this._waypoints = {};
    return this.setLanguage(language);
};

// Called by Java (from native_requestWaypoint) with {name: [node, ...]}.
Engine.prototype.loadWaypoints = function (waypoints) {
    for (var name in waypoints) {
        this._waypoints[name] = waypoints[name];
    }
    return true;
};

Engine.prototype._waypoint = function (name) {
    if (!this._waypoints.hasOwnProperty(name)) {
        native_requestWaypoint(name);
    }
    return this._waypoints[name];
};

Engine.prototype.triggerWaypoint = function (name, input) {
    return this._trigger(name, input, false);
};

// A forced trigger runs the waypoint even while a choice or a text input waits for its answer.
Engine.prototype.triggerWaypointForce = function (name, input) {
    return this._trigger(name, input, true);
};

Engine.prototype._trigger = function (name, input, force) {
    var seq = this._playerData.sequence;
    var last = seq.length > 0 ? seq[seq.length - 1] : null;
    var waiting = last != null && last.input_value === undefined && (last.type == 'choice' || last.type == 'text_input');
    var answers = waiting && (last.type == 'choice' ? this._hasAction(last.processedValue, name) : last.waypoint == name);
    if (waiting && !answers && !force) {
        return false;
    }
    if (this._waypoint(name) === undefined) {
        return false;
    }
    var story = this._gameData.data.story;
    if (answers && last.type == 'choice') {
        last.input_value = name;
        if (input !== undefined) {
            last.choiceIndex = input;
        }
    } else if (answers) {
        last.input_value = input;
        if (last.variable) {
            story[last.variable] = input;
        }
    }
    this._run(name, answers ? seq.length - 1 : -1);
    return true;
};

Engine.prototype._hasAction = function (category, name) {
    var c = this._categories[category];
    for (var i = 0; c && i < c.actions.length; i++) {
        if (c.actions[i].identifier == name) {
            return true;
        }
    }
    return false;
};

// Appends the waypoint's nodes, after noting in the history where it began (for the rewinds).
// Node fields in the waypoints file (all strings): type, text, style, delay, category (choice),
// waypoint and variable (text_input), description (milestone), set ("var=value" or "var+=n"),
// if ("var=value" or "var!=value"); type "goto" continues with another waypoint and type "set"
// only sets. answered: the index of the choice or text input node this run answers, or -1.
Engine.prototype._run = function (name, answered) {
    var defs = this._waypoint(name) || [];
    var seq = this._playerData.sequence;
    var story = this._gameData.data.story;
    this._playerData.history.push({ waypoint: name, start: seq.length, answered: answered, story: JSON.stringify(story) });
    this._playerData.simpleSequence.push(name);
    var time = Date.now();
    if (seq.length > 0 && seq[seq.length - 1].availableTime > time) {
        time = seq[seq.length - 1].availableTime;
    }
    for (var i = 0; i < defs.length; i++) {
        var def = defs[i];
        if (def['if'] && !this._test(def['if'])) {
            continue;
        }
        if (def.set) {
            this._set(def.set);
        }
        if (def.type == 'goto') {
            this._run(def.waypoint, -1);
            time = seq.length > 0 ? Math.max(time, seq[seq.length - 1].availableTime) : time;
            continue;
        }
        if (def.type == 'set') {
            continue;
        }
        time += Number(def.delay || 0) * 1000 * SPEEDS[this._playerData.speed];
        var text = def.text === undefined ? '' : this._fill(def.text);
        var node = { js: String(def.text || def.type), type: def.type, availableTime: Number(time), processedValue: text };
        if (def.style) {
            node.styleKey = def.style;
        }
        if (def.type == 'choice') {
            node.processedValue = def.category;
            node.relatedCategory = def.category;
            node.rewindKey = String(seq.length);
        } else if (def.type == 'text_input') {
            node.waypoint = def.waypoint;
            node.variable = def.variable;
        } else if (def.type == 'checkpoint') {
            node.processedValue = name;
            node.title = def.text;
        } else if (def.type == 'milestone') {
            if (!story.milestones) {
                story.milestones = [];
            }
            node.processedValue = def.text + '|' + (def.description || def.text);
            story.milestones.push(node.processedValue);
        } else if (def.type == 'game_over') {
            story.death = 1;
        }
        seq.push(node);
    }
};

Engine.prototype._fill = function (text) {
    var story = this._gameData.data.story;
    return String(text.replace(/\{(\w+)\}/g, function (all, key) {
        return story[key] === undefined ? all : String(story[key]);
    }));
};

Engine.prototype._set = function (expression) {
    var m = /^\s*(\w+)\s*(\+?=)\s*(.*?)\s*$/.exec(expression);
    if (!m) {
        return;
    }
    var story = this._gameData.data.story;
    var value = isNaN(Number(m[3])) || m[3] === '' ? String(m[3]) : Number(m[3]);
    story[m[1]] = m[2] == '+=' ? Number(story[m[1]] || 0) + Number(value) : value;
};

Engine.prototype._test = function (expression) {
    var m = /^\s*(\w+)\s*(!?=)\s*(.*?)\s*$/.exec(expression);
    if (!m) {
        return false;
    }
    var value = this._gameData.data.story[m[1]];
    var equal = (value === undefined ? '' : String(value)) == m[3];
    return m[2] == '=' ? equal : !equal;
};

// getSequence() gives the whole sequence, getSequence(null, n) the nodes from index n on.
Engine.prototype.getSequence = function (sequence, from) {
    var s = sequence || this._playerData.sequence;
    return from ? s.slice(from) : s;
};

Engine.prototype.getPlayerData = function () {
    return this._playerData;
};

Engine.prototype.setPlayerData = function (data) {
    var seq = data.sequence || [];
    for (var i = 0; i < seq.length; i++) {
        seq[i].availableTime = Number(seq[i].availableTime);
    }
    data.sequence = seq;
    data.simpleSequence = data.simpleSequence || [];
    data.history = data.history || [];
    data.speed = SPEEDS.hasOwnProperty(data.speed) ? data.speed : 'Normal';
    this._playerData = data;
    return true;
};

Engine.prototype.getGameData = function () {
    return this._gameData.data;
};

Engine.prototype.setGameData = function (data) {
    if (!data.story) {
        data.story = {};
    }
    this._gameData.data = data;
    return true;
};

Engine.prototype.setGameSpeed = function (speed) {
    for (var name in SPEEDS) {
        if (name == speed) {
            this._playerData.speed = name;
            return true;
        }
    }
    return false;
};

Engine.prototype.getGameSpeed = function () {
    for (var name in SPEEDS) {
        if (name == this._playerData.speed) {
            return name;
        }
    }
    return 'Normal';
};

// The node that is waited for now becomes available now; the nodes after it move up with it.
Engine.prototype.collapseLastDelay = function () {
    var seq = this._playerData.sequence;
    var now = Date.now();
    for (var i = 0; i < seq.length; i++) {
        if (seq[i].availableTime > now) {
            var shift = seq[i].availableTime - now;
            for (var j = i; j < seq.length; j++) {
                seq[j].availableTime = Number(seq[j].availableTime - shift);
            }
            return true;
        }
    }
    return false;
};

Engine.prototype._checkpointNodes = function () {
    var result = [];
    var seq = this._playerData.sequence;
    for (var i = 0; i < seq.length; i++) {
        if (seq[i].type == 'checkpoint') {
            result.push(seq[i]);
        }
    }
    return result;
};

// The waypoints of the checkpoints reached, in order.
Engine.prototype.getChapters = function () {
    var nodes = this._checkpointNodes();
    var result = [];
    for (var i = 0; i < nodes.length; i++) {
        result.push(nodes[i].processedValue);
    }
    return result;
};

// "waypoint|title" for each checkpoint reached, in order.
Engine.prototype.getOrderedCheckpoints = function () {
    var nodes = this._checkpointNodes();
    var result = [];
    for (var i = 0; i < nodes.length; i++) {
        result.push(nodes[i].processedValue + '|' + nodes[i].title);
    }
    return result;
};

// waypoint -> title for each checkpoint reached.
Engine.prototype.getCheckpoints = function () {
    var nodes = this._checkpointNodes();
    var result = {};
    for (var i = 0; i < nodes.length; i++) {
        result[nodes[i].processedValue] = nodes[i].title;
    }
    return result;
};

// Undoes the runs from history entry h on: the sequence, the story variables and the history go
// back to what they were just before that run (an answer it was triggered by stays given).
Engine.prototype._rewindTo = function (h) {
    var entry = this._playerData.history[h];
    this._playerData.sequence.length = entry.start;
    this._gameData.data.story = JSON.parse(entry.story);
    this._playerData.history.length = h;
    this._playerData.simpleSequence.length = h;
    return entry;
};

Engine.prototype._lastEntry = function (name) {
    var history = this._playerData.history;
    for (var h = history.length - 1; h >= 0; h--) {
        if (history[h].waypoint == name) {
            return h;
        }
    }
    return -1;
};

Engine.prototype.rewindToBeginning = function () {
    if (this._playerData.history.length > 0) {
        this._rewindTo(0);
    }
    this._playerData.sequence.length = 0;
    return true;
};

// Goes back to where the waypoint last ran and runs it again from now.
Engine.prototype.rewindToWaypoint = function (name) {
    var h = this._lastEntry(name);
    if (h < 0) {
        return false;
    }
    this._run(name, this._rewindTo(h).answered);
    return true;
};

// Chapters are the checkpoints' waypoints.
Engine.prototype.rewindToChapter = function (name) {
    return this.rewindToWaypoint(name);
};

// key = the chosen action + the choice node's rewindKey; the choice waits for an answer again.
Engine.prototype.rewindToChoice = function (key) {
    var history = this._playerData.history;
    for (var h = history.length - 1; h >= 0; h--) {
        var node = history[h].answered >= 0 ? this._playerData.sequence[history[h].answered] : null;
        if (node && node.type == 'choice' && node.input_value + node.rewindKey == key) {
            this._rewindTo(h);
            delete node.input_value;
            delete node.choiceIndex;
            return true;
        }
    }
    return false;
};
