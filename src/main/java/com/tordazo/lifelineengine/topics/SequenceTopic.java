package com.tordazo.lifelineengine.topics;

import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.ArrayList;

/**
 * The engine's sequence changed. A null list means "read the whole sequence again"; resetAll asks
 * the screen to rebuild instead of appending.
 */
public class SequenceTopic {
    public ArrayList<SequenceNode> sequenceNodes;
    public boolean resetAll;

    public SequenceTopic(ArrayList<SequenceNode> sequenceNodes) {
        this(sequenceNodes, false);
    }

    public SequenceTopic(ArrayList<SequenceNode> sequenceNodes, boolean resetAll) {
        this.sequenceNodes = sequenceNodes;
        this.resetAll = resetAll;
    }
}
