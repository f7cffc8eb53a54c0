/*
 * Binds a list of story sequence nodes to RecyclerView rows. Each node's numeric type picks a row
 * kind (message text, choice buttons, past choice, text input, spinner, avatar title, separator or
 * blank), and the current game and gamebook type pick the layout variant. Binding reads colors,
 * alignment, words, categories and save data from the EngineManager singleton, reads art settings
 * from GraphicStoryImageHelper, and scales every text size by the player's text_size setting. A
 * tapped choice records the selection, plays a sound and runs ChoiceSelectedAsyncTask, which
 * either asks the activity for a premium purchase or triggers the waypoint in the engine. Text
 * entry, rewind dialogs and the end-of-chapter and game-over buttons call the engine or the
 * hosting activity directly. A static weak reference to the hosting activity is shared by the
 * adapter, its cell classes and the task, and the constructor sets it before any cell is built.
 */
package com.tordazo.lifelinebase;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelinebase.dialogs.GenericDialog;
import com.tordazo.lifelinebase.dialogs.GenericEocDialog;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.StoryButtonContainer;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.Utils;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SaveData;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The adapter keeps the exact list object it is given rather than a copy, so whoever changes that
 * list must also notify the adapter. Otherwise positions used in getItemViewType and
 * onBindViewHolder stop matching the rows on screen.
 */
public class SequenceNodeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for choice nodes (type 3) that already carry an input value, so an answered choice
     * gets the read-only past-choice layout instead of live buttons. It has to stay distinct from
     * every node type that getItemViewType passes through unchanged, or the two kinds of row would
     * share layouts.
     */
    private final int PastChoiceViewType = 33;
    private final List<SequenceNode> sequenceNodes;
    private final Activity activity;
    /**
     * Used to record exceptions raised while sending the email for the send_email choice.
     */
    private final Logger logger = new AnswersLogger();
    /**
     * Only typeface is applied to views, through setTypefaceForTextView. The constructor loads it
     * from the bundled regular font asset, and setTypeface can replace it for cells bound
     * afterwards.
     */
    private Typeface typeface,
            typefaceBold = null,
            typefaceItalic = null,
            typefaceBoldItalic = null;

    /**
     * Highest layout position for which a choice row has played the incoming-message sound. A row
     * whose position is not above this value stays silent when it is bound again.
     */
    private int soundLastPlayed = 0;
    /**
     * Typing-effect state: the handler and runnable of the pending step, whether typing is active,
     * how many characters of fulltext are shown and the full text itself. onBindViewHolder clears
     * all of it each time a text cell is bound.
     */
    private Handler typingTextHandler;
    private Runnable typingTextRunnable;
    private boolean isTypingSM = false;
    private int countTyping;
    private CharSequence fulltext = "";

    /**
     * Static, so building another adapter replaces the activity for every instance, including the
     * nested cell classes and ChoiceSelectedAsyncTask, which all read it. Because the reference is
     * weak, the activity is not kept alive by this field, and get() returns null once the activity
     * has been collected.
     */
    private static WeakReference<bfgActivity> activityReference;
    /**
     * One shared filter array that caps any text input at 35 characters. It is set on each
     * TextInputCell's EditText when the cell is built.
     */
    private final static InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(35)};

    // avatar ID for each character name
    private final HashMap<String, Integer> avatarForCharacterName = new HashMap<>();
    /**
     * Records choices tapped in this adapter's lifetime, keyed by the action identifier stored in
     * handleChoiceAction. handlePastChoiceCell looks it up with the node's category identifier
     * when drawing the two-button past choice.
     */
    private final HashMap<String, Boolean> buttonSelectedMap = new HashMap<>();
    /**
     * Cached gamebook, filled lazily by getCurrentGamebook.
     */
    private GameBook currentBook;

    /**
     * Fetches the current gamebook from GameBookService on first use and caches it. If the service
     * returns null, nothing is cached and the next call asks again.
     */
    private GameBook getCurrentGamebook() {
        if (currentBook == null) {
            currentBook = GameBookService.getInstance().getCurrentGamebook();
        }
        return currentBook;
    }

    /**
     * The activity must be a bfgActivity because the cells and the task call its HUD, premium-icon
     * and rewind methods through activityReference.
     */
    public SequenceNodeRecyclerViewAdapter(bfgActivity activity, List<SequenceNode> sequenceNodes) {
        this.activity = activity;
        activityReference = new WeakReference<>(activity);
        this.sequenceNodes = sequenceNodes;
        // Loads the font asset once per adapter, so each cell reuses the same Typeface instead of
        // reading the asset on every bind.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        // Seeds the avatar map with a -1 entry for the "system" character.
        avatarForCharacterName.put("system", -1);
        // Clearing the cache means the first getCurrentGamebook call fetches whichever gamebook is
        // current at that moment.
        currentBook = null;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows.
        return (sequenceNodes == null) ? 0 : sequenceNodes.size();
    }

    /**
     * Maps the view type from getItemViewType to a layout and holder class. Most groups have
     * variants for GameManager.WHITEOUT2 and GameManager.WHITEOUT1, with a plain layout for every
     * other game.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Falls back to "text" when no gamebook is loaded, which selects the newer choice layout
        // below.
        String gameType = "text";
        GameBook current = getCurrentGamebook();
        if (current != null) {
            gameType = current.getType();
        }
        // getGame() is compared with equals, so a current game must be set before the first row is
        // created.
        String currentGame = GameManager.getInstance().getGame();
        boolean isWO2 = currentGame.equals(GameManager.WHITEOUT2);
        boolean isWO1 = currentGame.equals(GameManager.WHITEOUT1);
        View v;
        RecyclerView.ViewHolder holder;
        // Message-text types, including type 2, which getItemViewType also returns for node types
        // 12 to 16. All of them share TextCell.
        if (viewType == 0 || viewType == 28 || viewType == 2 || viewType == 4 || viewType == 5 || viewType == 6 || viewType == 7) {
            if (isWO2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_wo2, parent, false);
                holder = new TextCell(v);
            } else if (isWO1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_wo1, parent, false);
                holder = new TextCell(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text, parent, false);
                holder = new TextCell(v);
            }
        } else if (viewType == 3 || viewType == 20 || viewType == 22 || viewType == 11 || viewType == 32) {
            // Choice-button rows: plain choices (3), the types isEndOfChapter tests (20, 22), 11
            // and 32. handleChoiceCell tells these apart at bind time, so they all use ChoiceCell.
            if (isWO2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choice_wo2, parent, false);
                holder = new ChoiceCell(v);
            } else if (isWO1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choice_wo1, parent, false);
                holder = new ChoiceCell(v);
            } else {
                // Outside the two WHITEOUT games, only a gamebook of type "legacy" uses the older
                // choice layout. Every other type, including the "text" default, gets
                // cell_choice_new.
                if (gameType.equals("legacy")) {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choice, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_choice_new, parent, false);
                }
                holder = new ChoiceCell(v);
            }
        } else if (viewType == 12 || viewType == 9) {
            // Text-input layouts for types 12 and 9 are bound as TextCell, not TextInputCell, so
            // they get the message-text binding.
            if (isWO2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_input_wo2, parent, false);
                holder = new TextCell(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text_input, parent, false);
                holder = new TextCell(v);
            }
        } else if (viewType == PastChoiceViewType) {
            // Answered choices; handlePastChoiceCell fills these.
            if (isWO2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_past_choice_wo2, parent, false);
                holder = new PastChoiceCell(v);
            } else if (isWO1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_past_choice_wo1, parent, false);
                holder = new PastChoiceCell(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_past_choice, parent, false);
                holder = new PastChoiceCell(v);
            }

        } else if (viewType == 8) { //user input
            // Type 8 is the row where the player types an answer. TextInputCell holds the prompt,
            // the EditText and the answered state.
            if (isWO2) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_past_choice_input_wo2, parent, false);
                holder = new TextInputCell(v);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_past_choice_input, parent, false);
                holder = new TextInputCell(v);
            }

        } else if (viewType == 10) { //spinner
            // The spinner layout's ImageView must hold an AnimationDrawable, because
            // onBindViewHolder casts it to start the animation.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_spinner, parent, false);
            holder = new SpinnerCell(v);
        }  else if (viewType == 21) { //blank cell
            // A blank layout bound as MultimediaCell. onBindViewHolder uses it to start the intro
            // video when it is the last row.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_blank, parent, false);
            holder = new MultimediaCell(v);
        } else if (viewType == 30) { //avatar_title
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_avatar_title, parent, false);
            holder = new AvatarTitleCell(v);
        } else if (viewType == 31) {
            // Type 31 rows get a SeparatorCell, whose image and size come from the
            // "text_separator" art setting.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_separator, parent, false);
            holder = new SeparatorCell(v);
        } else {
            // Any other type lands here, including -1 for a null node and types such as 1 or 8
            // variants not listed above. They are shown with the plain text layout.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text, parent, false);
            holder = new TextCell(v);
        }
        return holder;
    }

    /**
     * Returns -1 for a null node, PastChoiceViewType for an answered type-3 node, 2 for node types
     * 12 to 16, and the node's own type otherwise. For example, a type-13 node returns 2 and gets
     * a TextCell, while a type-3 node with no input value returns 3 and gets live choice buttons.
     */
    @Override
    public int getItemViewType(int position) {
        SequenceNode node = sequenceNodes.get(position);
        int i;
        if (node == null) {
            i = -1;
        } else {
            int type = node.getType();
            // A type-3 node only counts as answered when getInputValue() is non-null; an empty
            // string still counts as answered here.
            if ((type == 3) && node.getInputValue() != null) {
                i = PastChoiceViewType;
            } else {
                // These node types share the message-text view type, but handleTextCell, textColor
                // and initialText still read the real node type to pick style, color and link
                // handling.
                if (type == 13 || type == 15 || type == 16 || type == 14 || type == 12) {
                    i = 2;
                } else {
                    i = node.getType();
                }
            }
        }
        return i;
    }

    /**
     * Recycled holders keep the padding from their last binding, so the method first removes any
     * offset already present and then adds it back only for the first or last row. Example: a top
     * padding of 20 with a top offset of 50 becomes 70 at position 0; when the holder is later
     * bound at a middle position, 70 is at least 50, so the padding returns to 20.
     */
    private void handlePaddingOffsets(RecyclerView.ViewHolder holder, int position) {
        int bottom = holder.itemView.getPaddingBottom();
        int top = holder.itemView.getPaddingTop();
        int right = holder.itemView.getPaddingRight();
        int left = holder.itemView.getPaddingLeft();

        // The offsets come from the hosting activity through the weak reference each time a row is
        // bound, so offset changes apply to rows bound afterwards.
        int topOffset = activityReference.get().getTopSpongeOffset();
        int bottomOffset = activityReference.get().getBottomSpongeOffset();
        // An offset is only removed when the current padding is large enough to contain it, which
        // keeps the result from going negative.
        if (bottom >= bottomOffset) bottom -= bottomOffset;
        if (top >= topOffset) top -= topOffset;
        // The branches are exclusive, so with a single row only the top offset is added.
        if (position == 0) {
            top += topOffset;
        } else if (position == sequenceNodes.size() - 1) {
            bottom += bottomOffset;
        }
        holder.itemView.setPadding(left,top,right,bottom);
    }

    /**
     * Every holder gets the padding pass first; text cells then reset the typing state, and one
     * branch of the if-else chain below binds the holder by its class.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        handlePaddingOffsets(holder, position);
        if (holder instanceof TextCell) {
            // Clears the typing effect and cancels its pending runnable. A recycled cell then
            // cannot keep receiving characters from text that belonged to the node it showed
            // before.
            isTypingSM = false;
            fulltext = "";
            if (this.typingTextHandler != null) {
                typingTextHandler.removeCallbacks(this.typingTextRunnable);
                typingTextHandler = null;
                typingTextRunnable = null;
            }
            TextCell textCell = (TextCell) holder;
            // Text binding needs the main TextView, a list and a processed value. A cell whose
            // node has no processed value keeps whatever it showed before.
            if (textCell.mTextView != null && sequenceNodes != null && sequenceNodes.get(position).getProcessedValue() != null) {
                SequenceNode node = sequenceNodes.get(position);
                handleTextCell(textCell, node, position);
            }
        }

        // This chain is separate from the TextCell check above; TextCell is not one of its
        // branches, so a text cell is bound only by the block above.
        if (holder instanceof ChoiceCell) {
            ChoiceCell cell = (ChoiceCell) holder;
            SequenceNode node = sequenceNodes.get(position);
            handleChoiceCell(cell, node, position);
        } else if (holder instanceof PastChoiceCell) {
            PastChoiceCell cell = (PastChoiceCell) holder;
            SequenceNode node = sequenceNodes.get(position);
            handlePastChoiceCell(cell, node);
        } else if (holder instanceof SpinnerCell) {
            SpinnerCell spinnerCell = ((SpinnerCell) holder);
            // The cast fails if the spinner image is not an AnimationDrawable; start() restarts
            // the frame animation on every bind.
            AnimationDrawable animationDrawable = (AnimationDrawable) spinnerCell.spinner.getDrawable();
            animationDrawable.start();
        } else if (holder instanceof TextInputCell) {
            final TextInputCell textInputCell = (TextInputCell) holder;
            final SequenceNode node = sequenceNodes.get(position);
            // Shows the node's prompt first. If the node already has an answer, the block further
            // down replaces this text with the answer.
            textInputCell.textEntryPrompt.setText(node.getProcessedValue());
            setTextSize(textInputCell.textEntryPrompt, R.dimen.text_input_size);
            // Captured for the key listener, which hands it to the engine together with the typed
            // text so the engine knows which waypoint the input answers.
            final String waypoint = node.getWaypoint();
            textInputCell.textEntryPrompt.setTextColor(textColor(node));
            textInputCell.textInput.setText("");
            // Only the "confirm_email" waypoint gets the email keyboard and email hint; any other
            // waypoint is treated as a name entry.
            if (node.getWaypoint().equals("confirm_email")) {
                textInputCell.textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                textInputCell.textInput.setHint("(Enter email address)");
            } else {
                textInputCell.textInput.setInputType(InputType.TYPE_CLASS_TEXT);
                textInputCell.textInput.setHint("(Enter name)");
            }
            // Setting a new listener replaces the one left by a previous binding of this recycled
            // view, so the waypoint captured here is always the current node's.
            textInputCell.textInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean b = false;
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            // Only the Enter key's down event is handled; its up event and all
                            // other keys return false so the EditText still processes them.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                // An empty entry shows the "email_error" word as a toast, in both
                                // email and name mode, and leaves the event unconsumed.
                                if (textInputCell.textInput.getText().toString().isEmpty()) {
                                    Toast.makeText(activity, EngineManager.getInstance(activity).lookUpWord("email_error"), Toast.LENGTH_SHORT).show();
                                } else {
                                    String inputString = textInputCell.textInput.getText().toString();
                                    // Sends the raw text and the waypoint to the engine, which
                                    // continues the story from this input.
                                    EngineManager.getInstance(activity).setTextInput(inputString, waypoint);
                                    // Hides the soft keyboard through the currently focused view's
                                    // window token. If no view has focus, nothing is hidden.
                                    View view = activity.getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                    // Returning true consumes the Enter key so the EditText does
                                    // not also insert a line break.
                                    b = true;
                                }
                            }
                            break;
                    }
                    return b;
                }
            });

            // Answered state: the field is hidden and the prompt shows the stored answer, parsed
            // as HTML, at the choice-button text size.
            if (node.getInputValue() != null || !TextUtils.isEmpty(node.getInputValue())) {//user input text input
                textInputCell.textInput.setVisibility(View.GONE);
                String text = sequenceNodes.get(position).getInputValue();
                textInputCell.textEntryPrompt.setVisibility(View.VISIBLE);
                textInputCell.textEntryPrompt.setText(Html.fromHtml(text));
                setTextSize(textInputCell.textEntryPrompt, R.dimen.text_choice_button_text_size);
                textInputCell.textEntryPrompt.setTextColor(textColor(node));
                textInputCell.textEntryLinearLayout.setBackground(null);

                textInputCell.textEntryPrompt.setTextColor(textColor(node));
            } else {
                // Unanswered state: the field is shown inside a wrap-content layout with weight 2,
                // and it takes focus so the player can type at once.
                textInputCell.textInput.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
                textInputCell.textEntryLinearLayout.setLayoutParams(lp);

                // requestFocus runs on every bind of an unanswered input row, so scrolling back to
                // it moves the focus there again.
                textInputCell.textInput.requestFocus();
                textInputCell.textInput.setTextColor(textColor(node));
                textInputCell.textEntryPrompt.setBackground(null);
            }

        } else if (holder instanceof GameOverCell) {
            // The button label comes from the engine's word table; tapping it plays the game's tap
            // sound and opens the game-over dialog.
            GameOverCell gameOverCell = ((GameOverCell) holder);
            String buttonText = EngineManager.getInstance(activity).lookUpWord("story_display_system_message");
            gameOverCell.button.setText(buttonText);
            setTextSize(gameOverCell.button, R.dimen.text_choice_button_text_size);
            gameOverCell.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SequenceNode node = sequenceNodes.get(position);
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activity).playSound(buttonTapID,activity);
                    showGameOverDialog();
                }
            });

            // Flags game over in the engine the first time such a row is bound.
            // handlePastChoiceCell reads this flag to allow rewinding.
            if (!EngineManager.getInstance(activity).getGameOverState()) {
                EngineManager.getInstance(activity).setGameOverState(true);
            }

        } else if (holder instanceof MultimediaCell) {
            //Handle IntroVideo
            if (position == sequenceNodes.size() - 1) {
                // The intro video is started only when this blank row is the last one. The
                // activity must be a StoryActivity, and binding the row again while it is last
                // starts the video again.
                String introString = sequenceNodes.get(position).getProcessedValue();
                ((StoryActivity) activity).playIntroVideo();
            }
        } else if (holder instanceof AvatarTitleCell) {
            // Delegates to handleTitleCell, which reads the avatar name from the node style.
            AvatarTitleCell avatarTitleCell = (AvatarTitleCell) holder;
            SequenceNode node = sequenceNodes.get(position);
            handleTitleCell(avatarTitleCell, node, position);
        }
    }

    /**
     * Shows one of two containers: the system container for a node styled "system", or the normal
     * container for everything else. The other background containers (right-aligned and header)
     * are hidden, because this row kind does not use them.
     */
    private void handleTextCell(TextCell textCell, SequenceNode node, int position) {
        String text = initialText(textCell, node);
        int textColor = textColor(node);
        String nodeStyle = node.getStyle();
        // Resetting all four containers first is needed because a recycled cell may have been a
        // system row last time.
        textCell.cellTextBackgroundSystemLinear.setVisibility(View.GONE);
        textCell.cellTextBackgroundRightLinear.setVisibility(View.GONE);
        textCell.cellTextBackgroundHeaderLinear.setVisibility(View.GONE);
        textCell.cellTextBackgroundLinear.setVisibility(View.VISIBLE);
        if (nodeStyle != null) {
            // The system path writes to mTextViewSystem, which may be missing in some text
            // layouts. In that case the row shows an empty system container.
            if (nodeStyle.equals("system")) {
                textCell.cellTextBackgroundSystemLinear.setVisibility(View.VISIBLE);
                textCell.cellTextBackgroundLinear.setVisibility(View.GONE);
                textCell.cellTextBackgroundSystemLinear.setGravity(Gravity.CENTER);
                if (textCell.mTextViewSystem!= null) {
                    setTypefaceForTextView(textCell.mTextViewSystem);
                    textCell.mTextViewSystem.setTextColor(textColor);
                    // Nodes flagged isSystem are uppercased before HTML parsing, so tag names are
                    // uppercased too.
                    textCell.mTextViewSystem.setText(formatText(node.isSystem?text.toUpperCase():text));
                    setTextSize(textCell.mTextViewSystem, R.dimen.text_size);
                    textCell.mTextViewSystem.setGravity(getGravityAlignment(node));
                }
            } else {
                // Any non-null style other than "system" uses the normal text view with the color
                // and alignment that the engine gives for that style.
                setTypefaceForTextView(textCell.mTextView);
                textCell.mTextView.setTextColor(textColor);
                textCell.mTextView.setText(formatText(node.isSystem?text.toUpperCase():text));
                setTextSize(textCell.mTextView, R.dimen.text_size);
                textCell.mTextView.setGravity(getGravityAlignment(node));
            }
        } else {
            // No style: the normal container is left-aligned, and textColor and
            // getGravityAlignment fall back to a default style chosen from the node type.
            textCell.cellTextBackgroundLinear.setGravity(Gravity.LEFT);
            setTypefaceForTextView(textCell.mTextView);
            textCell.mTextView.setTextColor(textColor);
            textCell.mTextView.setText(formatText(node.isSystem?text.toUpperCase():text));
            setTextSize(textCell.mTextView, R.dimen.text_size);
            textCell.mTextView.setGravity(getGravityAlignment(node));
        }

        // Plays the incoming-message sound only for the second-to-last row, only when that row is
        // above soundLastPlayed, and only while the checkpoint menu is closed. Unlike the choice
        // path, this does not update soundLastPlayed.
        if (textCell.getLayoutPosition() == sequenceNodes.size() - 2 && soundLastPlayed < position && !isSettingsMenuShowing()) {
            AudioEngine.sharedInstance(activity).playSound(UiAudioHelper.sharedInstance().getIncomingMessage(GameManager.getInstance().getGame()), activity);
        }
    }

    /**
     * Returns true while a fragment tagged "checkpointMenuDialog" is attached to the activity's
     * support fragment manager. It returns false once the activity is gone.
     */
    private boolean isSettingsMenuShowing() {
        boolean showing = false;
        bfgActivity act = activityReference.get();
        if (act != null) {
            Fragment frag = act.getSupportFragmentManager().findFragmentByTag("checkpointMenuDialog");
            if (frag != null) {
                showing = true;
            }
        }
        return showing;
    }

    /**
     * Any "*" anywhere in the text marks a premium choice; the text must not be null. The star is
     * stripped before the text is shown.
     */
    private static boolean isPremiumChoice(String text) {
        return text.contains("*");
    }

    /**
     * Picks one of four renderings from the node type. End-of-chapter types (20, 22) come first,
     * then game over (11), then the start-of-gamebook row (32); any other type shows up to four
     * category actions. The end-of-chapter and game-over paths save the game with save(true) after
     * rendering, so a save is requested each time such a row is bound.
     */
    private void handleChoiceCell(final ChoiceCell cell, final SequenceNode node, final int position) {
        if (isEndOfChapter(node)) {
            handleEndOfChapterNode(cell, node);
            EngineManager.getInstance(activity).save(true);
        } else if (node.getType() == 11) {
            handleGameoverNode(cell, node);
            EngineManager.getInstance(activity).save(true);
        } else if (node.getType() == 32) {
            handleStartOfGamebookNode(cell, node);
        } else {
            // For ordinary choices the node's processed value is the key into the engine's
            // categories map; the category's actions become the buttons.
            String identifier = node.getProcessedValue();
            HashMap<String, Category> categories;
            Category category;
            categories = EngineManager.getInstance(activity).categories;
            category = categories.get(identifier);
            assert (category != null);
            if (category == null) {
                // With no matching category, only an error is logged and the recycled cell keeps
                // its previous buttons and listeners.
                Log.e("SequenceNode", "Category is NULL! Category identifier: " + identifier);
            } else {

                // Restores what an earlier binding may have changed: it resets alpha and enabled
                // state, reapplies the normal backgrounds and removes premium badges.
                cell.setButtonsNormal();
                // The first action is always shown. The index passed (1 to 4) is the 1-based
                // button position that later goes to the engine as the choice index.
                handleChoiceAction(cell, category.getActionOne(), cell.actionOne, cell.actionOneText, node, 1);
                // The length of the category's action array sets how many buttons are visible. For
                // example, a category with 3 actions shows buttons one to three and hides the
                // fourth.
                if (category.array.length > 1) {
                    cell.actionTwo.setVisibility(View.VISIBLE);
                    handleChoiceAction(cell, category.getActionTwo(), cell.actionTwo, cell.actionTwoText, node, 2);
                } else {
                    cell.actionTwo.setVisibility(View.GONE);
                }

                // Buttons three and four exist only in layouts that declare them; on two-button
                // layouts, extra actions in the category are not shown.
                if (cell.actionThree != null) {
                    if (category.array.length > 2) {
                        cell.actionThree.setVisibility(View.VISIBLE);
                        handleChoiceAction(cell, category.getActionThree(), cell.actionThree, cell.actionThreeText, node, 3);
                    } else {
                        cell.actionThree.setVisibility(View.GONE);
                    }
                }

                if (cell.actionFour != null) {
                    if (category.array.length > 3) {
                        cell.actionFour.setVisibility(View.VISIBLE);
                        handleChoiceAction(cell, category.getActionFour(), cell.actionFour, cell.actionFourText, node, 4);
                    } else {
                        cell.actionFour.setVisibility(View.GONE);
                    }
                }

                cell.choice_layout.setGravity(Gravity.CENTER);

                // The sound plays only when this choice row is the last one and lies above
                // soundLastPlayed; the position is then recorded. Example: rows 0 to 5 with
                // soundLastPlayed 3: binding row 5 plays the sound and stores 5, and binding row 5
                // again is silent because 5 < 5 is false.
                if (cell.getLayoutPosition() == sequenceNodes.size() - 1 && soundLastPlayed < position && !isSettingsMenuShowing()) {
                    soundLastPlayed = cell.getLayoutPosition();
                    int messageIncomingID = UiAudioHelper.sharedInstance().getIncomingMessage(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activity).playSound(messageIncomingID,activity);
                }
            }
        }
    }

    /**
     * Fills one choice button from an action: its short text, its color, premium styling when the
     * text contains "*", and a click listener that sends the choice on.
     */
    private void handleChoiceAction(final ChoiceCell cell, final Action action, LinearLayout button, TextView buttonText, SequenceNode node, final Integer index) {
        String text = action.shorter;
        int textColor = getChoiceTextColor();
        // Premium actions get the premium color, the premium background and a cost badge from
        // makeActionPremium.
        if (isPremiumChoice(text)) {
            textColor = getPremiumChoiceTextColor();
            cell.makeActionPremium(button, action);
        }

        setTypefaceForTextView(buttonText);
        if (node.isSystem || GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) || GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            buttonText.setTextColor(textColor);
        } else {
            buttonText.setTextColor(textColor);
        }
        ButtonEffect.pressEffect(button);
        // The star marker is removed from the label; for system nodes the text is uppercased
        // first.
        buttonText.setText(formatText(node.isSystem?text.toUpperCase().replace("*", ""):text.replace("*","")));
        setTextSize(buttonText, R.dimen.text_choice_button_text_size);

        // The listener captures this action and index, so a recycled button always sends the
        // choice it currently shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed by the action identifier so the two-button past-choice layout can later
                // show which side was picked.
                buttonSelectedMap.put(action.identifier, true);
                int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                AudioEngine.sharedInstance(activity).playSound(buttonTapID, activity);

                // The engine call runs in ChoiceSelectedAsyncTask, off the main thread; on
                // Android's default serial executor, tasks started by repeated taps run one after
                // another.
                ChoiceSelectedAsyncTask asyncTask = new ChoiceSelectedAsyncTask(activityReference, action, index);
                asyncTask.execute();
                // Disables and fades the whole cell right after the tap, so a second button cannot
                // be tapped while the choice is processed.
                cell.handleJustSelected();

                if (action.identifier.equalsIgnoreCase("confirm_legal")) {

                }
                else if (action.identifier.equalsIgnoreCase("no_thanks_to_email")) {

                } else if (action.identifier.equalsIgnoreCase("send_email")) {
                    // For send_email, the address is read from the "story" object inside the save
                    // data's gameData JSON. Any failure, such as a missing key or bad JSON, is
                    // passed to the logger and the tap carries on.
                    EngineManager em = EngineManager.getInstance(activity);
                    SaveData saveData = em.getSaveData();
                    try {
                        JSONObject story = (JSONObject) new JSONObject(saveData.gameData).get("story");
                        EmailSenderImpl.sharedInstance().sendEmail(story.getString("emailAddress"), activity);
                    } catch (Exception e) {
                        logger.logException(e);
                    }
                }
                // Runs for every choice, after the email step, so the waypoint's music change
                // always follows the tap.
                AudioEngine.sharedInstance(activity).playMusicForWaypoint(action.identifier,activity);
            }
        });
    }

    /**
     * Draws an answered choice in one of two ways. For WHITEOUT games it shows both options with
     * the picked one enabled; for other games it shows the full text of the picked action. For
     * SILENT_NIGHT after game over, it can also rewind to that choice.
     */
    private void handlePastChoiceCell(PastChoiceCell cell, SequenceNode node) {
        int textColor = getPastChoiceTextColor();
        String choiceIndex = node.getChoiceIndex();
        String identifier = node.getProcessedValue();
        Category category = EngineManager.getInstance(activity).categories.get(identifier);
        assert (category != null);

        cell.pastChoice.setTextColor(textColor);
        setTypefaceForTextView(cell.pastChoice);
        String inputValue = node.getInputValue();

        // Outside the WHITEOUT games, only the picked action's full text is shown.
        if (!(GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) || GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1))) {
            cell.pastChoice.setGravity(getPastChoiceGravityAlignment());
            String text = "";
            if (category != null) {
                // Without a stored choice index, the answer is found by matching the input value
                // against the action identifiers, ignoring case, and the first match wins. With no
                // match the text stays empty.
                if (choiceIndex == null) {
                    if (category.getActionOne().identifier.equalsIgnoreCase(inputValue)) {
                        text = category.getActionOne().full;
                    } else if (category.array.length > 1 && category.getActionTwo().identifier.equalsIgnoreCase(inputValue)) {
                        text = category.getActionTwo().full;
                    } else if (category.array.length > 2 && category.getActionThree().identifier.equalsIgnoreCase(inputValue)) {
                        text = category.getActionThree().full;
                    } else if (category.array.length > 3 && category.getActionFour().identifier.equalsIgnoreCase(inputValue)) {
                        text = category.getActionFour().full;
                    }
                } else if (choiceIndex.equals("1")) {
                    // A stored index "1" to "4" picks that action if the category has that many.
                    // Example: index "3" with only two actions leaves the text empty.
                    text = category.getActionOne().full;
                } else if (category.array.length > 1 && choiceIndex.equals("2")) {
                    text = category.getActionTwo().full;
                } else if (category.array.length > 2 && choiceIndex.equals("3")) {
                    text = category.getActionThree().full;
                } else if (category.array.length > 3 && choiceIndex.equals("4")) {
                    text = category.getActionFour().full;
                }
            }
            // Stars are stripped from the full text as well, so premium choices read normally once
            // answered.
            cell.pastChoice.setText(formatText(text.replace("*","")));
            setTextSize(cell.pastChoice, R.dimen.text_past_choice_button_text_size);
        } else {
            // WHITEOUT games show both options and enable only the picked one. The choice comes
            // from buttonSelectedMap first, then from matching the input value against the first
            // action, then from choiceIndex.
            boolean button1Selected;
            if (buttonSelectedMap.containsKey(identifier)) {
                button1Selected = buttonSelectedMap.get(identifier);
            } else if (choiceIndex == null && category != null) {
                button1Selected = category.getActionOne().identifier.equalsIgnoreCase(node.getInputValue());
            } else {
                button1Selected = choiceIndex.equals("1");
            }
            String text = "";
            if (category != null) text = category.getActionOne().full;
            String text2 = "";
            if (category != null) text2 = category.getActionTwo().full;
            cell.pastChoice.setText(formatText(text.replace("*","")));
            setTextSize(cell.pastChoice, R.dimen.text_past_choice_button_text_size);
            // The second option's button is looked up by id on every bind because PastChoiceCell
            // binds only the first one.
            Button choiceTwoButton = ((Button) cell.itemView.findViewById(R.id.text_view_past_choice_two));
            choiceTwoButton.setText(formatText(text2.replace("*","")));
            setTextSize(choiceTwoButton, R.dimen.text_past_choice_button_text_size);
            // Exactly one of the two buttons is enabled, so the pair reads as picked versus not
            // picked.
            cell.pastChoice.setEnabled(button1Selected);
            choiceTwoButton.setEnabled(!button1Selected);
            cell.pastChoice.setGravity(getPastChoiceGravityAlignment());
        }
        // Rewinding by tapping a past choice is offered only in SILENT_NIGHT once the engine is in
        // game-over state; other rows get their listener cleared below.
        if (GameManager.getInstance().getGame().equals(GameManager.SILENT_NIGHT) && EngineManager.getInstance(activity).getGameOverState()) {
            cell.pastChoiceLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activity).playSound(buttonTapID, activity);

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("text", EngineManager.getInstance(activity).lookUpWord("dialog_rewind_time"));
                    params.put("callback", new GenericDialog.Callback() {
                        @Override
                        public void callback(int result) {
                            // Only a result of 1 from the confirmation dialog starts the rewind.
                            if (result == 1) {
                                Timber.d("Rewinding to: " + node.getInputValue());
                                // The engine target is the input value followed by the node's
                                // rewind key; the engine's boolean tells whether it found that
                                // point.
                                if (EngineManager.getInstance(activity).rewindToChoice(node.getInputValue() + node.getRewindKey())) {
                                    AudioEngine.sharedInstance(activity).playMusicForWaypoint(node.getInputValue(),activity);
                                    // Posting a SequenceTopic with a null payload and true asks
                                    // subscribers on the bus to refresh the whole sequence after
                                    // the rewind.
                                    BusProvider.getInstance().post(new SequenceTopic(null, true));
                                } else {
                                    Timber.e("rewind to choice: " + node.getInputValue() + "returned false from engine");
                                }
                            }
                        }
                    });
                    GenericDialog rewindConfirmationDialog = GenericDialog.newInstance(params);
                    rewindConfirmationDialog.show(activity.getFragmentManager(), "dialog");
                }
            });
        } else {
            // Clearing the listener matters for recycled rows, which could otherwise keep the
            // rewind action from an earlier binding.
            cell.pastChoiceLinearLayout.setOnClickListener(null);
        }
    }

    private void handleStartOfGamebookNode(final ChoiceCell cell, final SequenceNode node) {
        int textColor = getChoiceTextColor();
        setTypefaceForTextView(cell.actionOneText);
        cell.actionOneText.setTextColor(textColor);
        // Unlike the other special rows, this label is a literal string and not a lookup in the
        // engine's word table.
        String option1 = "Start!";

        ButtonEffect.pressEffect(cell.actionOne);
        cell.actionOneText.setText(formatText(option1));
        setTextSize(cell.actionOneText, R.dimen.text_choice_button_text_size);
        cell.actionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryActivity storyActivity = (StoryActivity) activity;
                // Hiding the start buttons before the update makes the refreshed sequence leave
                // out this start row; the reset replaces the start rows on screen.
                storyActivity.setShowStartGamebookButtons(false);
                storyActivity.onSequenceUpdate(new SequenceTopic(null, true));
            }
        });

        // Only the first button is used here; the others are hidden so a recycled cell does not
        // show old actions.
        cell.actionTwo.setVisibility(View.GONE);
        cell.choice_layout.setGravity(Gravity.CENTER);
        if (cell.actionThree != null) {
            cell.actionThree.setVisibility(View.GONE);
        }
        if (cell.actionFour != null) {
            cell.actionFour.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the end-of-chapter or end-of-gamebook button. It also refreshes the checkpoint HUD
     * and posts "CHAPTER_END_V2" with the activity as the notification's object.
     */
    private void handleEndOfChapterNode(final ChoiceCell cell, final SequenceNode node) {
        // When offline, only the connection dialog is shown and the cell is left as it was. The
        // caller still saves, because save(true) runs after this method returns.
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        } else {
            int textColor = getChoiceTextColor();
            setTypefaceForTextView(cell.actionOneText);
            cell.actionOneText.setTextColor(textColor);
            // Type 22 marks a gamebook end. It selects both the button label and the flag passed
            // to goToEOC.
            final boolean isGamebookEnd = isEndOfBook(node);
            String option1;
            if (isGamebookEnd) {
                option1 = EngineManager.getInstance(activity).lookUpWord("dialog_gamebook_end_button");
            } else {
                option1 = EngineManager.getInstance(activity).lookUpWord("dialog_chapter_end_button");
            }

            ButtonEffect.pressEffect(cell.actionOne);
            cell.actionOneText.setText(formatText(option1));
            setTextSize(cell.actionOneText, R.dimen.text_choice_button_text_size);

            cell.actionOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activity).playSound(buttonTapID, activity);
                    // The activity handles the end-of-chapter flow; the flag tells it whether the
                    // gamebook or only the chapter ended.
                    activityReference.get().goToEOC(isGamebookEnd);
                }
            });

            cell.actionTwo.setVisibility(View.GONE);
            cell.choice_layout.setGravity(Gravity.CENTER);
            if (cell.actionThree != null) {
                cell.actionThree.setVisibility(View.GONE);
            }
            if (cell.actionFour != null) {
                cell.actionFour.setVisibility(View.GONE);
            }

            // Updates the checkpoint HUD every time the row is bound.
            activityReference.get().updateCheckpointHUD(true);

            // The notification center may be null, and then no notification is posted.
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification = NSNotification.notificationWithName("CHAPTER_END_V2", activityReference.get());
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Adds the player's text-size step, in device-independent units, to a base dimension and
     * applies the sum in raw pixels. A null view is ignored.
     */
    private void setTextSize(TextView textView, int resourceID) {
        if (textView != null) {
            String size = PlayerSettings.readString(activity, "text_size", "2");
            // Example: setting "2", density 2.0 and a base dimension of 32 px give 2 × 2.0 = 4 px
            // extra, so 36 px. A non-numeric setting makes Integer.parseInt throw.
            float sizeInt = Integer.parseInt(size) * activity.getResources().getDisplayMetrics().density;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(resourceID) + sizeInt);
        }
    }

    /**
     * Type 22 counts as a gamebook end and anything else as a chapter end. Both are logged as
     * chapter completion; a gamebook end is also logged as a placement and as gamebook completion.
     */
    private void showEOCDialog(SequenceNode node) {
        boolean gamebookEnd = false;
        if (node.getType() == 22) {
            gamebookEnd = true;
        }

        TaxonomyService.logChapterComplete(activity.getApplicationContext(), "complete");
        if (gamebookEnd) {
            bfgGameReporting.sharedInstance().logCustomPlacement("gamebook_end");
            // Reads the cached currentBook field directly, so getCurrentGamebook must already have
            // loaded a gamebook for this call to succeed.
            TaxonomyService.logGamebookComplete(activity.getApplicationContext(), currentBook.getGameBookIDString());
        } else {
            bfgGameReporting.sharedInstance().logCustomPlacement("chapter_end");
        }

        // The dialog uses fixed title and button strings, the "dialog_chapter_end" word, and
        // nine-part frame and button drawables read from assets.
        GenericEocDialog dialog = new GenericEocDialog();
        dialog.setGamebookEnd(gamebookEnd);
        dialog.setEocText(EngineManager.getInstance(activity).lookUpWord("dialog_chapter_end"));
        dialog.setEocTitle("Congratulations!\nCHAPTER COMPLETE!");

        DialogUtil util = DialogUtil.getInstance();
        Drawable drawable = util.getNinePartDrawable("ui/dialogs/branded_frame.png", activity);
        dialog.setFrameBackground(drawable);
        dialog.setButtonBackground(util.getNinePartDrawable("ui/dialogs/btn_action.png", activity));
        dialog.setButtonText("VIEW SCORE");
        StoryActivity storyActivity = (StoryActivity) activity;
        dialog.show(storyActivity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Renders the game-over row with two buttons: one rewinds to the last waypoint and one rewinds
     * to the start. It logs a "gameover" placement, shows the checkpoint HUD and posts "DEAD_END".
     * Offline, only the connection dialog is shown.
     */
    private void handleGameoverNode(final ChoiceCell cell, final SequenceNode node) {
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        } else {
            bfgGameReporting.sharedInstance().logCustomPlacement("gameover");

            int textColor = getChoiceTextColor();
            activityReference.get().showCheckpointHud();
            setTypefaceForTextView(cell.actionOneText);
            cell.actionOneText.setTextColor(textColor);
            String option1 = EngineManager.getInstance(activity).lookUpWord("dialog_game_over_option_1");
            String option2 = EngineManager.getInstance(activity).lookUpWord("dialog_game_over_option_2");

            ButtonEffect.pressEffect(cell.actionOne);
            cell.actionOneText.setText(formatText(option1));
            setTextSize(cell.actionOneText, R.dimen.text_choice_button_text_size);
            cell.actionOne.setVisibility(View.VISIBLE);
            // The first option rewinds to the last waypoint through the hosting activity.
            cell.actionOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activityReference.get()).playSound(buttonTapID, activityReference.get());
                    activityReference.get().rewindToLastWaypoint();
                }
            });
            ButtonEffect.pressEffect(cell.actionTwo);
            cell.actionTwo.setVisibility(View.VISIBLE);
            cell.actionTwoText.setText(formatText(option2));
            setTextSize(cell.actionTwoText, R.dimen.text_choice_button_text_size);
            cell.actionTwoText.setTextColor(textColor);
            // The second option rewinds to the start of the game through the hosting activity.
            cell.actionTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(activityReference.get()).playSound(buttonTapID, activityReference.get());
                    activityReference.get().rewindToStart();
                }
            });

            cell.choice_layout.setGravity(Gravity.CENTER);
            if (cell.actionThree != null) {
                cell.actionThree.setVisibility(View.GONE);
            }
            if (cell.actionFour != null) {
                cell.actionFour.setVisibility(View.GONE);
            }
            // Posted on each bind of an online game-over row, with the activity as the
            // notification's object.
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification = NSNotification.notificationWithName("DEAD_END", activityReference.get());
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Builds a vertical GenericDialog from word-table text and two button labels. The callback
     * acts on the result code: 2 opens an external web page, 1 starts a rewind menu and 0 opens
     * the app's store page.
     */
    private void showGameOverDialog() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("text", EngineManager.getInstance(activity).lookUpWord("dialog_game_over"));
            params.put("button1", EngineManager.getInstance(activity).lookUpWord("dialog_game_over_option_rewind"));
            params.put("button2", EngineManager.getInstance(activity).lookUpWord("hud_more_games"));
            params.put("vertical", true);
            params.put("callback", new GenericDialog.Callback() {
                @Override
                public void callback(int result) {
                    // Result 2 opens the page through an ACTION_VIEW intent; startActivity here
                    // has no handler for a missing browser.
                    if (result == 2) {
                        String url = "http://games.example/";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        activity.startActivity(i);
                    }

                    // WHITEOUT games rewind by checkpoint, the others by chapter. Both paths show
                    // a list dialog and then a confirmation.
                    if (result == 1) {
                        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) || GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
                            handleRewindToCheckpoint();
                        } else {
                            handleRewindToChapter();
                        }
                    }

                    // Result 0 opens the app's store listing, built from the package name. A
                    // missing store app is caught and logged.
                    if (result == 0) {
                        Timber.d("Rate App Button Tapped");
                        String store = "prodGoogle";
                        if (store.equalsIgnoreCase("AMAZON")) {
                            Uri uri = Uri.parse("amzn://apps/android?p=" + activity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                activity.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Timber.e("Cannot open Google App Store");
                            }
                        } else {
                            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                activity.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Timber.e("Cannot open Amazon App Store");
                            }
                        }
                    }
                }
            });
            GenericDialog rewindConfirmationDialog = GenericDialog.newInstance(params);
            rewindConfirmationDialog.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Shows one button per chapter from the engine, then asks for confirmation before rewinding to
     * the chosen chapter's waypoint.
     */
    private void handleRewindToChapter() {
        final EngineManager em = EngineManager.getInstance(activity);
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", em.lookUpWord("dialog_rewind_confirmation"));
        params.put("vertical", true);
        final ArrayList<String> rewindOptions = em.getChapters();
        // Titles come from the word table by position, not from the chapter strings. Example:
        // three chapters give keys dialog_rewind_option_1 to _3 stored as button0 to button2.
        int i = 1;
        for (String s : rewindOptions) {
            String key = "dialog_rewind_option_" + i;
            String title = em.lookUpWord(key);
            params.put("button" + (i - 1), title);
            i++;
        }
        params.put("callback", new GenericDialog.Callback() {
            @Override
            public void callback(int result) {
                // A negative result means nothing was picked. Any other result is used as an index
                // into the chapter list.
                if (result > -1) {
                    Timber.d(" Rewind callback: " + result);
                    // The result must be a valid index into rewindOptions; it maps back to the
                    // waypoint string at that position.
                    final String waypoint = rewindOptions.get(result);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("text", EngineManager.getInstance(activity).lookUpWord("dialog_rewind_time"));
                    params.put("callback", new GenericDialog.Callback() {
                        @Override
                        public void callback(int result) {
                            // Only a result of 1 from the second dialog performs the rewind.
                            if (result == 1) {
                                EngineManager.getInstance(activityReference.get()).rewindToChapter(waypoint);
                            }
                        }
                    });
                    GenericDialog rewindConfirmationDialog = GenericDialog.newInstance(params);
                    rewindConfirmationDialog.show(activity.getFragmentManager(), "dialog");
                }
            }
        });

        // The dialog is shown on the fragment manager of the activity held by the weak reference.
        GenericDialog rewindToSpecificWaypointDialog = GenericDialog.newInstance(params);
        rewindToSpecificWaypointDialog.show(activityReference.get().getFragmentManager(), "dialog");
    }

    /**
     * Same two-step flow as handleRewindToChapter, but the buttons are the engine's checkpoints:
     * each title is a label and each node is the waypoint. The engine rewinds with
     * rewindToChapter.
     */
    private void handleRewindToCheckpoint() {
        final EngineManager em = EngineManager.getInstance(activity);
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", em.lookUpWord("dialog_rewind_confirmation"));
        params.put("vertical", true);
        final ArrayList<Checkpoint> rewindOptions = em.getCheckpoints();
        final ArrayList<String> chapters = new ArrayList<>();
        // Builds button labels and waypoints in the same order, so dialog result i selects
        // chapters.get(i).
        for (int i = 0; i < rewindOptions.size(); i++) {
            params.put("button" + i, rewindOptions.get(i).title);
            chapters.add(rewindOptions.get(i).node);
        }
        params.put("callback", new GenericDialog.Callback() {
            @Override
            public void callback(int result) {
                if (result > -1) {
                    Timber.d(" Rewind callback: " + result);
                    // The index must be within the checkpoint list size captured when the dialog
                    // was built.
                    final String waypoint = chapters.get(result);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("text", EngineManager.getInstance(activity).lookUpWord("dialog_rewind_time"));
                    params.put("callback", new GenericDialog.Callback() {
                        @Override
                        public void callback(int result) {
                            if (result == 1) {
                                EngineManager.getInstance(activityReference.get()).rewindToChapter(waypoint);
                            }
                        }
                    });
                    GenericDialog rewindConfirmationDialog = GenericDialog.newInstance(params);
                    rewindConfirmationDialog.show(activity.getFragmentManager(), "dialog");
                }
            }
        });

        GenericDialog rewindToSpecificWaypointDialog = GenericDialog.newInstance(params);
        rewindToSpecificWaypointDialog.show(activityReference.get().getFragmentManager(), "dialog");
    }



    /**
     * Resolves a node's text color through the engine's avatar colors. A non-empty node style is
     * used as the key; otherwise a default key is chosen from the node type.
     */
    private int textColor(SequenceNode node) {
        int type = node.getType();
        // A node counts as system when it is flagged so or has type 13.
        boolean isSystem = node.isSystem || type == 13;
        boolean isTextNode = type == 2;
        boolean isUrlLink = (type == 14);
        int color;

        int white = Color.parseColor("#ffffff");

        String defaultStyle;
        // URL links (type 14) are checked first, so a type-14 node flagged as system still maps to
        // "urllink". Type 2 maps to "taylor", and every other type maps to "player".
        if (isUrlLink) {
            defaultStyle = "urllink";
        } else if (isSystem) {
            defaultStyle = "system";
        } else if (isTextNode) {
            defaultStyle = "taylor";
        } else { // is Player
            defaultStyle = "player";
        }

        String col;
        // Example: a type-2 node with style "" uses "taylor", while the same node with style
        // "system" uses "system".
        if (node.getStyle() != null && !node.getStyle().isEmpty()) col = node.getStyle();
        else col = defaultStyle;

        color = EngineManager.getInstance(activity).getAvatarColor(col);
        return color;
    }

    private int getChoiceTextColor() {
        return EngineManager.getInstance(activity).getChoiceColor();
    }

    private int getPremiumChoiceTextColor() {
        return EngineManager.getInstance(activity).getPremiumChoiceColor();
    }

    /**
     * The "playerchoiceafter" key is also used for the alignment of answered choices in
     * getPastChoiceGravityAlignment.
     */
    private int getPastChoiceTextColor() {
        return EngineManager.getInstance(activity).getPhoneColorForCharacter("playerchoiceafter");
    }

    /**
     * Same key rules as textColor, so a node's color and alignment always come from the same style
     * key.
     */
    private int getGravityAlignment(SequenceNode node) {
        int type = node.getType();
        boolean isSystem = node.isSystem || type == 13;
        boolean isTextNode = type == 2;
        boolean isUrlLink = (type == 14);

        String defaultStyle;
        if (isUrlLink) {
            defaultStyle = "urllink";
        } else if (isSystem) {
            defaultStyle = "system";
        } else if (isTextNode) {
            defaultStyle = "taylor";
        } else { // is Player
            defaultStyle = "player";
        }

        String col;
        if (node.getStyle() != null && !node.getStyle().isEmpty()) col = node.getStyle();
        else col = defaultStyle;

        int alignment = EngineManager.getInstance(activity).getGravityAlignment(col);
        return alignment;
    }

    private int getChoiceGravityAlignment() {
        return EngineManager.getInstance(activity).getGravityAlignment("playerchoicebefore");
    }

    private int getPastChoiceGravityAlignment() {
        return EngineManager.getInstance(activity).getGravityAlignment("playerchoiceafter");
    }

    /**
     * Unlike textColor, this tests the isSystem flag or a style equal to "system" in any letter
     * case; the node type plays no part. isTypingTextNode uses it.
     */
    private boolean isSystem(SequenceNode node) {
        boolean result = false;
        if (node.isSystem) {
            result = true;
        } else {
            String style = node.getStyle();
            if (style != null && !style.isEmpty()) {
                result = style.toLowerCase().equals("system");
            }
        }
        return (result);
    }

    /**
     * Only cells bound after this call pick up the new typeface; rows already on screen keep the
     * old one until rebound.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTypefaceBold(Typeface typefaceBold) {
        this.typefaceBold = typefaceBold;
    }

    public void setTypefaceItalic(Typeface typefaceItalic) {
        this.typefaceItalic = typefaceItalic;
    }

    public void setTypefaceBoldItalic(Typeface typefaceBoldItalic) {
        this.typefaceBoldItalic = typefaceBoldItalic;
    }

    /**
     * Always applies the regular style of the main typeface, whatever the view's layout asks for.
     */
    private void setTypefaceForTextView(TextView view) {
        view.setTypeface(typeface, Typeface.NORMAL);
    }

    /**
     * Appends a non-breaking space and parses the text as HTML, using the legacy flag on API 24
     * and above. A null text becomes the literal word "null" through Java string concatenation.
     */
    private CharSequence formatText(String text) {
        return (Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(text+"\u00A0", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text+"\u00A0");
    }

    /**
     * For URL-link nodes (type 14) in layouts with a system view, the processed value is split
     * into a label and an address. The label is underlined, and tapping the system view opens the
     * address. Other nodes return the processed value unchanged.
     */
    private String initialText(TextCell textCell, SequenceNode node) {
        String text;
        if ((node.getType() == 14) && textCell.mTextViewSystem != null) {
            String[] parts = node.getProcessedValue().split("[|]");
            text = parts[0].trim();
            text = "<u>" + text + "</u>";
            if (parts.length > 1) {
                String url = parts[1].trim();
                if (url.length() > 0) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    final String furl = url;
                    textCell.mTextViewSystem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(furl));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            }
        } else {
            text = node.getProcessedValue();
        }
        return (text);
    }

    /**
     * Applies only to non-system nodes. Game speed is read from the activity and falls back to
     * "normal", and in normal speed the last node of the list is examined.
     */
    private boolean isTypingTextNode(TextCell textCell, SequenceNode node) {
        boolean result = false;
        // is special typing text for short messages
        if (!isSystem(node)) {
            String gameSpeed;
            if (((StoryActivity) activity).gamespeed != null) {
                gameSpeed = ((StoryActivity) activity).gamespeed;
            } else {
                gameSpeed = "normal";
            }

            if (gameSpeed.equalsIgnoreCase("normal")) {
                textCell.getLayoutPosition();
                int nodeCount = sequenceNodes.size();
                SequenceNode last = sequenceNodes.get(nodeCount - 1);
                // A spinner as the last node keeps the result false.
                if (last.getType() == 10) {// spinner
                    result = false;
                }
            }
        }
        return (result);
    }

    /**
     * Typing effect: while isTypingSM is true, a runnable posted on the main looper after 33 ms
     * reveals one more character of fulltext and then calls this method again to schedule the next
     * step. Example: for "Hi" with countTyping 0, the view shows "H" after 33 ms and "Hi" after 66
     * ms, then stops once countTyping equals the length.
     */
    private void startTyping(final TextView fTextView, final SequenceNode fSequenceNode) {
        if (isTypingSM) {
            typingTextHandler = new Handler(activity.getMainLooper());
            typingTextRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!SequenceNodeRecyclerViewAdapter.this.isTypingSM) {
                        SequenceNodeRecyclerViewAdapter.this.typingTextHandler.removeCallbacks(this);
                    } else {
                        if (SequenceNodeRecyclerViewAdapter.this.countTyping < SequenceNodeRecyclerViewAdapter.this.fulltext.length()) {
                            // The pre-increment makes countTyping the new count of visible
                            // characters before the substring is taken.
                            CharSequence sub = SequenceNodeRecyclerViewAdapter.this.fulltext.subSequence(0, ++SequenceNodeRecyclerViewAdapter.this.countTyping);
                            fTextView.setText(sub.toString());
                            startTyping(fTextView, fSequenceNode);
                        }
                    }
                }
            };
            // Nothing is scheduled once every character is shown.
            if (countTyping < fulltext.length())
                typingTextHandler.postDelayed(typingTextRunnable, 33L);
        }
    }

    /**
     * Shows the whole seconds left until the node's available time plus 900 ms plus the node's
     * value in milliseconds, then reschedules itself every second while at least one second
     * remains. It returns the text it displayed.
     */
    private String updateCountdown(final TextView fTextView, final SequenceNode fSequenceNode) {

        long countdownValueMS = 900L;
        try {
            // A processed value that is not a number is ignored, which leaves the 900 ms base.
            long value = Long.parseLong(fSequenceNode.getProcessedValue());
            countdownValueMS += value;
        } catch (Exception e) {
        }

        // Example: available time 100 ms in the past and a value of 5000 give 5900 − 100 = 5800 ms
        // left.
        long deltaMS = (fSequenceNode.getAvailableTime() + countdownValueMS) - System.currentTimeMillis();

        if (deltaMS < 0) {
            deltaMS = 0;
        }

        // Integer division drops the fraction: 5800 ms shows "5", and anything under 1000 ms shows
        // "0".
        String text = String.format("%d", deltaMS / 1000);
        fTextView.setText(text);

        // At 800 ms left, "0" is shown and no further update is scheduled; a negative difference
        // has already been clamped to 0.
        if (deltaMS >= 1000) {
            final TextView fTextView1 = fTextView;
            final SequenceNode fSequenceNode1 = fSequenceNode;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        updateCountdown(fTextView1, fSequenceNode1);
                    } catch (Exception e) {
                        // a failed UI update must not crash the app
                        Timber.d("exception in updateCountdown()");
                    }
                }
            };
            // The no-argument Handler binds to the calling thread's looper, so later updates run
            // on the thread that started the countdown.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 1000);
        }

        return (text);
    }

    /**
     * Types 20 and 22 both count as an end of chapter; 22 alone is also an end of book.
     */
    private boolean isEndOfChapter(SequenceNode node) {
        int type = node.getType();
        return (type == 20 || type == 22);
    }

    private boolean isEndOfBook(SequenceNode node) {
        int type = node.getType();
        return (type == 22);
    }

    /**
     * A null style leaves the title cell unchanged. An empty style becomes "default", and the
     * avatar name is the text before the first ":". Example: "name:mood" gives "name".
     */
    private void handleTitleCell(AvatarTitleCell cell, SequenceNode node, int position) {
        String style = node.getStyle();
        if (style != null) {
            if (style.equals("")) {
                style = "default";
            }
            // the avatar name is the part of the style before ":"
            String avatar = style.split(":")[0];
            cell.setTitle(avatar);
            cell.setColor(EngineManager.getInstance(activity).getTitleColor(avatar));

            // The vertical margin for title rows comes from the "margin" object of the
            // text_background art setting, when that setting exists. Errors are printed and do not
            // stop the bind.
            JSONObject textBackground = GraphicStoryImageHelper.getInstance().get("text_background");
            if (textBackground != null) {
                try {
                    cell.handleMargin(textBackground);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds up to four action buttons with their labels. Layouts without the third and fourth
     * buttons leave those fields null, so every use of them is null-checked.
     */
    public class ChoiceCell extends RecyclerView.ViewHolder {

        @BindView(R.id.choice_layout)
        LinearLayout choice_layout;

        @BindView(R.id.action_one)
        LinearLayout actionOne;
        @BindView(R.id.action_two)
        LinearLayout actionTwo;
        /**
         * Optional because the WHITEOUT and legacy layouts may declare only two actions.
         */
        @Nullable
        @BindView(R.id.action_three)
        LinearLayout actionThree;
        @Nullable
        @BindView(R.id.action_four)
        LinearLayout actionFour;

        @BindView(R.id.action_one_text)
        TextView actionOneText;
        @BindView(R.id.action_two_text)
        TextView actionTwoText;
        @Nullable
        @BindView(R.id.action_three_text)
        TextView actionThreeText;
        @Nullable
        @BindView(R.id.action_four_text)
        TextView actionFourText;

        /**
         * Applies the normal look at creation so a fresh cell matches one reset by
         * setButtonsNormal.
         */
        public ChoiceCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            setButtonsNormal();
        }

        /**
         * Returns the cell to its unselected look. It restores alpha and enabled state, applies
         * the "choice" art setting (an image or a color) or the game's default button drawables,
         * and removes premium badges. Any exception from the art setting is printed and the
         * remaining reset still runs.
         */
        public void setButtonsNormal() {
            // Undoes the fade-out that handleJustSelected leaves on a recycled cell.
            itemView.setAlpha(1);
            enabledActionButtons();
            try {
                // The "choice" art setting also sets the vertical spacing of the choice layout
                // through handleSpacing.
                JSONObject choiceBackground = GraphicStoryImageHelper.getInstance().get("choice");
                if (choiceBackground != null) {
                    handleSpacing(choiceBackground);
                    if (choiceBackground.has("name")) {
                        String backgroundFilename = choiceBackground.getString("name");
                        // The presence of a "patch9" key selects a nine-part drawable; its value
                        // is not read here.
                        boolean ninePart = choiceBackground.has("patch9");

                        Drawable d;
                        if (ninePart) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }
                        if (d != null) {
                            // A fresh drawable is loaded for each button, because a single
                            // Drawable instance keeps one set of bounds and one callback and
                            // cannot back several views at once.
                            actionOne.setBackground(d);
                            if (ninePart) {
                                d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                            } else {
                                d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                            }
                            actionTwo.setBackground(d);
                            if (actionThree != null) {
                                if (ninePart) {
                                    d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                                } else {
                                    d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                                }
                                actionThree.setBackground(d);
                            }
                            if (actionFour != null) {
                                if (ninePart) {
                                    d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                                } else {
                                    d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                                }
                                actionFour.setBackground(d);
                            }
                        }
                    } else if (choiceBackground.has("color")) {
                        String color = choiceBackground.getString("color");
                        // Colors may be written with or without a leading "#"; Color.parseColor
                        // throws on a malformed value, and the catch below handles it.
                        if (!color.startsWith("#")) color = "#" + color;
                        actionOne.setBackgroundColor(Color.parseColor(color));
                        actionTwo.setBackgroundColor(Color.parseColor(color));
                        if (actionThree != null) {
                            actionThree.setBackgroundColor(Color.parseColor(color));
                        }
                        if (actionFour != null) {
                            actionFour.setBackgroundColor(Color.parseColor(color));
                        }
                    }
                } else {
                    // With no art setting, WHITEOUT2 uses the same drawable for both buttons and
                    // WHITEOUT1 uses left and right variants. Other games use the two standard
                    // drawables, with the first reused for buttons three and four.
                    String currentGame = GameManager.getInstance().getGame();
                    boolean isWO2 = currentGame.equals(GameManager.WHITEOUT2);
                    boolean isWO1 = currentGame.equals(GameManager.WHITEOUT1);
                    if (isWO2) {
                        actionOne.setBackgroundResource(R.drawable.button_choice_wo2_button);
                        actionTwo.setBackgroundResource(R.drawable.button_choice_wo2_button);
                    } else if (isWO1) {
                        actionOne.setBackgroundResource(R.drawable.button_choice_wo1_left_button);
                        actionTwo.setBackgroundResource(R.drawable.button_choice_wo1_right_button);
                    } else {
                        actionOne.setBackgroundResource(R.drawable.button_choice1);
                        actionTwo.setBackgroundResource(R.drawable.button_choice2);
                        if (actionThree != null) {
                            actionThree.setBackgroundResource(R.drawable.button_choice1);
                        }
                        if (actionFour != null) {
                            actionFour.setBackgroundResource(R.drawable.button_choice1);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are only printed, so a bad art setting leaves some buttons with their
                // previous background.
                e.printStackTrace();
            }
            // Runs after the backgrounds are set, so a recycled cell never keeps a cost badge from
            // an earlier premium action.
            removePremiumIcons();
        }

        /**
         * Sets only the top and bottom margins of the choice layout from the "spacing" object;
         * left and right are 0. A "top_px" value is scaled by density, while a plain "top" is a
         * fraction of the screen height, also multiplied by density.
         */
        private void handleSpacing(JSONObject choiceBackground) throws JSONException {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) choice_layout.getLayoutParams();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if (choiceBackground.has("spacing")) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                float density = metrics.density;

                JSONObject spacing = choiceBackground.getJSONObject("spacing");
                if (spacing.has("top_px")) {
                    // Example: top_px 10 at density 2 gives 20 px; "top" 0.01 with a height of
                    // 1920 px and density 2 gives 38.4, cast down to 38.
                    top = (int) (spacing.getInt("top_px") * density);
                } else if (spacing.has("top")) {
                    top = (int) (spacing.getDouble("top") * metrics.heightPixels * density);
                }

                if (spacing.has("bottom_px")) {
                    bottom = (int) (spacing.getInt("bottom_px") * density);
                } else if (spacing.has("bottom")) {
                    bottom = (int) (spacing.getDouble("bottom") * metrics.heightPixels * density);
                }
            }
            // The margins are written into the existing layout params object; without a "spacing"
            // object all four margins are reset to 0.
            params.setMargins(left, top, right, bottom);
        }

        /**
         * Same computation as handleSpacing, but it reads the "margin" object instead of
         * "spacing".
         */
        private void handleMargin(JSONObject choiceBackground) throws JSONException {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) choice_layout.getLayoutParams();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if (choiceBackground.has("margin")) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                float density = metrics.density;

                JSONObject margin = choiceBackground.getJSONObject("margin");
                if (margin.has("top_px")) {
                    top = (int) (margin.getInt("top_px") * density);
                } else if (margin.has("top")) {
                    top = (int) (margin.getDouble("top") * metrics.heightPixels * density);
                }

                if (margin.has("bottom_px")) {
                    bottom = (int) (margin.getInt("bottom_px") * density);
                } else if (margin.has("bottom")) {
                    bottom = (int) (margin.getDouble("bottom") * metrics.heightPixels * density);
                }
            }
            params.setMargins(left, top, right, bottom);
        }

        /**
         * Removes the badge view tagged "premium_icon" from each button and clears the activity's
         * current premium icon, so the activity does not keep a view this cell no longer shows.
         */
        private void removePremiumIcons() {
            View v;
            v = actionOne.findViewWithTag("premium_icon");
            if (v != null) {
                actionOne.removeView(v);
            }
            v = actionTwo.findViewWithTag("premium_icon");
            if (v != null) {
                actionTwo.removeView(v);
            }
            if (actionThree != null) {
                v = actionThree.findViewWithTag("premium_icon");
                if (v != null) {
                    actionThree.removeView(v);
                }
            }
            if (actionFour != null) {
                v = actionFour.findViewWithTag("premium_icon");
                if (v != null) {
                    actionFour.removeView(v);
                }
            }
            // The activity may already be gone when a cell is reset, so the reference is checked
            // first.
            if (activityReference.get() != null) {
                activityReference.get().setCurrentPremiumChoiceIcon(null);
            }
        }

        /**
         * Turns one action button into a premium button and adds a cost badge tagged
         * "premium_icon". It posts "SHOW_CURRENCY" and "PREMIUM_CHOICE_SHOWN", and also
         * "PREMIUM_PATH_SHOWN" for medium and large choices. Nothing happens once the activity is
         * gone.
         */
        private void makeActionPremium(LinearLayout actionLayout, Action action) {
            if (activityReference != null && activityReference.get() != null) {
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    // Asks listeners to show the currency display whenever a premium choice is
                    // drawn; ChoiceSelectedAsyncTask posts "HIDE_CURRENCY" after a normal choice.
                    NSNotification n = NSNotification.notificationWithName("SHOW_CURRENCY", null);
                    nc.postNotification(n, 0);
                }
                try {
                    // The "choice_premium" art setting replaces this one button's background and
                    // can also change the spacing of the whole choice layout.
                    JSONObject choiceBackground = GraphicStoryImageHelper.getInstance().get("choice_premium");
                    if (choiceBackground != null) {
                        handleSpacing(choiceBackground);
                        if (choiceBackground.has("name")) {
                            String backgroundFilename = choiceBackground.getString("name");
                            Drawable d;
                            if (choiceBackground.has("patch9")) {
                                d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                            } else {
                                d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                            }
                            if (d != null) {
                                actionLayout.setBackground(d);
                            }
                        } else if (choiceBackground.has("color")) {
                            String color = choiceBackground.getString("color");
                            if (!color.startsWith("#")) color = "#" + color;
                            actionLayout.setBackgroundColor(Color.parseColor(color));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (nc != null) {
                    NSNotification notification = NSNotification.notificationWithName("PREMIUM_CHOICE_SHOWN", activity);
                    nc.postNotification(notification, 0);
                }

                View premiumChoiceLayout = View.inflate(activityReference.get(), R.layout.premium_choice, null);

                // The size category is derived from the action's short text, and the cost for that
                // size comes from the server configuration.
                String size = StoryButtonContainer.getPremiumSize(action.shorter);
                int cost = ServerConfigManager.getInstance().getPremiumChoiceCost(size);
                // A cost of 0 from the server configuration is shown as 10.
                if (cost == 0) {
                    cost = 10;
                }
                if ("medium".equals(size) || "large".equals(size)) {
                    if (nc != null) {
                        NSNotification notification = NSNotification.notificationWithName("PREMIUM_PATH_SHOWN", activity);
                        nc.postNotification(notification, 0);
                    }
                }

                TextView choiceText = ((TextView) premiumChoiceLayout.findViewById(R.id.premium_text));
                choiceText.setText(Integer.toString(cost));
                setTextSize(choiceText, R.dimen.text_choice_button_text_size);

                // The tag is how removePremiumIcons finds and removes this badge when the cell is
                // reset.
                premiumChoiceLayout.setTag("premium_icon");

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final float density = activityReference.get().getResources().getDisplayMetrics().density;
                // Layouts with a third button get a badge margin of 5 dp on three sides and 15 dp
                // on the right; two-button layouts get 2 dp above and 15 dp below. The values are
                // converted with the display density.
                if (actionThree != null) {
                    params.setMargins((int) (5 * density), (int) (5 * density), (int) (15 * density), (int) (5 * density));
                } else {
                    params.setMargins(0, (int) (2 * density), 0, (int) (15 * density));
                }
                params.gravity = Gravity.CENTER;
                premiumChoiceLayout.setLayoutParams(params);
                actionLayout.setGravity(Gravity.CENTER);
                actionLayout.addView(premiumChoiceLayout);
                actionLayout.requestLayout();
                actionLayout.invalidate();

                ImageView premiumImage = (ImageView) premiumChoiceLayout.findViewById(R.id.premium_crystal);
                // Only the most recently drawn badge is registered with the activity, so with
                // several premium buttons the activity holds the last one.
                activityReference.get().setCurrentPremiumChoiceIcon(premiumImage);

                // For an action already bought, the cost text is cleared and the crystal image is
                // shifted by setPremiumButtonAlreadyPurchased.
                if (PremiumChoiceManager.getInstance().alreadyPurchased(action.identifier)) {
                    choiceText.setText("");

                    setPremiumButtonAlreadyPurchased(premiumImage);
                }
            }
        }

        /**
         * Moves the crystal image 40 dp to the right to mark a purchase. A null image falls back
         * to the activity's current premium icon, and the fallback density of 3 applies only when
         * the activity is unavailable.
         */
        private void setPremiumButtonAlreadyPurchased(ImageView temp) {
            if (activityReference != null && activityReference.get() != null) {
                if (temp == null) {
                    temp = activityReference.get().getCurrentPremiumChoiceIcon();
                }

                if (temp != null) {
                    float density = 3;
                    if (activityReference != null && activityReference.get() != null) {
                        density = activityReference.get().getResources().getDisplayMetrics().density;
                    }

                    // Example: at density 2 the icon moves 80 px; with the fallback density of 3
                    // it would move 120 px.
                    temp.setTranslationX(40 * density);
                }
            }
        }

        /**
         * Disables every action button and fades the whole cell to alpha 0 over 350 ms.
         * setButtonsNormal restores alpha and enabled state when the cell is bound again.
         */
        public void handleJustSelected() {
            actionOne.setClickable(false);
            actionOne.setEnabled(false);

            actionTwo.setClickable(false);
            actionTwo.setEnabled(false);

            if (actionThree != null) {
                actionThree.setClickable(false);
                actionThree.setEnabled(false);
            }
            if (actionFour != null) {
                actionFour.setClickable(false);
                actionFour.setEnabled(false);
            }
            // The animation changes itemView's alpha, which is why setButtonsNormal must reset the
            // alpha to 1.
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(this.itemView, "alpha", 0);
            fadeOutAnim.setDuration(350);

            set.play(fadeOutAnim);
            set.start();
        }

        /**
         * Called from setButtonsNormal; it makes the buttons tappable again after
         * handleJustSelected.
         */
        public void enabledActionButtons() {
            actionOne.setClickable(true);
            actionOne.setEnabled(true);

            actionTwo.setClickable(true);
            actionTwo.setEnabled(true);

            if (actionThree != null) {
                actionThree.setClickable(true);
                actionThree.setEnabled(true);
            }

            if (actionFour != null) {
                actionFour.setClickable(true);
                actionFour.setEnabled(true);
            }
        }
    }

    /**
     * Read-only row for an answered choice. Its background comes from the first art setting
     * present among choice_readonly_background, choice_pressed and text_background, and is set
     * once when the cell is created.
     */
    public class PastChoiceCell extends RecyclerView.ViewHolder {
        @BindView(R.id.text_view_past_choice)
        TextView pastChoice;

        @BindView(R.id.text_view_past_choice_linear_layout)
        LinearLayout pastChoiceLayout;

        @BindView(R.id.cell_past_choice_linear_layout)
        LinearLayout pastChoiceLinearLayout;

        public PastChoiceCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            JSONObject choiceBackground = null;
            try {
                // Each setting is fetched twice, once to test and once to use; the result is the
                // same as long as GraphicStoryImageHelper returns the same object for a key.
                if (GraphicStoryImageHelper.getInstance().get("choice_readonly_background") != null) {
                    choiceBackground = GraphicStoryImageHelper.getInstance().get("choice_readonly_background");
                } else if (GraphicStoryImageHelper.getInstance().get("choice_pressed") != null) {
                    choiceBackground = GraphicStoryImageHelper.getInstance().get("choice_pressed");
                } else if (GraphicStoryImageHelper.getInstance().get("text_background") != null) {
                    choiceBackground = GraphicStoryImageHelper.getInstance().get("text_background");
                }

                if (choiceBackground != null) {
                    if (choiceBackground.has("name")) {
                        String backgroundFilename = choiceBackground.getString("name");

                        Drawable d;
                        if (choiceBackground.has("patch9")) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }

                        if (d != null) {
                            pastChoiceLayout.setBackground(d);
                        }
                    } else if (choiceBackground.has("color")) {
                        String color = choiceBackground.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        pastChoiceLayout.setBackgroundColor(Color.parseColor(color));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message row. Every TextView is nullable because the text layouts differ in which views they
     * declare. The backgrounds are set once, when the cell is created, from the text_background
     * and system_background art settings.
     */
    public class TextCell extends RecyclerView.ViewHolder {
        @Nullable
        @BindView(R.id.cell_text)
        TextView mTextView;

        @Nullable
        @BindView(R.id.cell_text_header)
        TextView mTextViewHeader;

        @Nullable
        @BindView(R.id.cell_text_system)
        TextView mTextViewSystem;

        @Nullable
        @BindView(R.id.cell_text_right)
        TextView mTextViewRight;

        @BindView(R.id.cell_text_linear_layout)
        LinearLayout cellTextLinear;

        @BindView(R.id.cell_text_background)
        LinearLayout cellTextBackgroundLinear;

        @BindView(R.id.cell_text_background_system)
        LinearLayout cellTextBackgroundSystemLinear;

        @BindView(R.id.cell_text_background_right)
        LinearLayout cellTextBackgroundRightLinear;

        @BindView(R.id.cell_text_background_header)
        LinearLayout cellTextBackgroundHeaderLinear;

        public TextCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            updateBackground();
        }

        /**
         * Applies the text_background setting to the normal container and its spacing to the text
         * layout's margins, then applies the system_background setting to the system container. A
         * missing setting clears that container's background; any exception is printed and stops
         * the remaining steps.
         */
        public void updateBackground() {
            try {
                JSONObject textBackground = GraphicStoryImageHelper.getInstance().get("text_background");
                if (textBackground != null) {
                    if (textBackground.has("name")) {
                        String backgroundFilename = textBackground.getString("name");
                        Drawable d;
                        if (textBackground.has("patch9")) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }
                        if (d != null) {
                            cellTextBackgroundLinear.setBackground(d);
                        }
                    } else if (textBackground.has("color")) {
                        String color = textBackground.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        cellTextBackgroundLinear.setBackgroundColor(Color.parseColor(color));
                    }

                    // The spacing rules are the same as ChoiceCell.handleSpacing: "_px" values are
                    // scaled by density and fractions by the screen height and density.
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cellTextLinear.getLayoutParams();
                    int left = 0;
                    int right = 0;
                    int top = 0;
                    int bottom = 0;

                    if (textBackground.has("spacing")) {
                        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                        float density = metrics.density;

                        JSONObject spacing = textBackground.getJSONObject("spacing");
                        if (spacing.has("top_px")) {
                            top = (int) (spacing.getInt("top_px") * density);
                        } else if (spacing.has("top")) {
                            top = (int) (spacing.getDouble("top") * metrics.heightPixels * density);
                        }

                        if (spacing.has("bottom_px")) {
                            bottom = (int) (spacing.getInt("bottom_px") * density);
                        } else if (spacing.has("bottom")) {
                            bottom = (int) (spacing.getDouble("bottom") * metrics.heightPixels * density);
                        }
                    }
                    params.setMargins(left, top, right, bottom);
                } else {
                    // Clears the layout's own background when no text art setting exists, so the
                    // cell shows no bubble.
                    cellTextBackgroundLinear.setBackground(null);
                }

                // System rows are styled separately, so a game can set a system background without
                // a text background and the other way round.
                JSONObject systemBackground = GraphicStoryImageHelper.getInstance().get("system_background");
                if (systemBackground != null) {
                    if (systemBackground.has("name")) {
                        String backgroundFilename = systemBackground.getString("name");
                        Drawable d;
                        if (systemBackground.has("patch9")) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }
                        if (d != null) {
                            cellTextBackgroundSystemLinear.setBackground(d);
                        }
                    } else if (systemBackground.has("color")) {
                        String color = systemBackground.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        cellTextBackgroundSystemLinear.setBackgroundColor(Color.parseColor(color));
                    }
                } else {
                    cellTextBackgroundSystemLinear.setBackground(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the animated image that onBindViewHolder starts on every bind.
     */
    public class SpinnerCell extends RecyclerView.ViewHolder {

        @BindView(R.id.spinner_anim)
        ImageView spinner;

        public SpinnerCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Has no bound views; onBindViewHolder uses it only to detect the last row and start the intro
     * video.
     */
    public class MultimediaCell extends RecyclerView.ViewHolder {
        public MultimediaCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Row for typed player input: a prompt, the EditText and the layout that receives the
     * input_background art setting.
     */
    public class TextInputCell extends RecyclerView.ViewHolder {
        @BindView(R.id.textEntryPrompt)
        TextView textEntryPrompt;

        @BindView(R.id.textInput)
        EditText textInput;

        @BindView(R.id.cell_text_input_linear_layout)
        LinearLayout cellTextInputLinearLayout;

        @BindView(R.id.text_entry_linear_layout)
        LinearLayout textEntryLinearLayout;

        public TextInputCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Every input field shares the static 35-character filter.
            textInput.setFilters(inputFilters);

            JSONObject inputBackground = null;
            try {
                if (GraphicStoryImageHelper.getInstance().get("input_background") != null) {
                    inputBackground = GraphicStoryImageHelper.getInstance().get("input_background");
                }

                if (inputBackground != null) {
                    if (inputBackground.has("name")) {
                        String backgroundFilename = inputBackground.getString("name");

                        Drawable d;
                        if (inputBackground.has("patch9")) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }

                        if (d != null) {
                            textEntryLinearLayout.setBackground(d);
                        }
                    } else if (inputBackground.has("color")) {
                        String color = inputBackground.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        textEntryLinearLayout.setBackgroundColor(Color.parseColor(color));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds a single button; the GameOverCell branch of onBindViewHolder sets its label and a
     * click listener that opens the game-over dialog.
     */
    public class GameOverCell extends RecyclerView.ViewHolder {
        @BindView(R.id.buttonSystemMessage)
        Button button;

        public GameOverCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Avatar name row. setTitle shows the alias and picture of an avatar; player titles sit on the
     * right after the name and every other title sits on the left before it.
     */
    public class AvatarTitleCell extends RecyclerView.ViewHolder {
        @BindView(R.id.cell_avatar_title)
        LinearLayout cellAvatarTitle;

        @BindView(R.id.title_container)
        LinearLayout container;

        @BindView(R.id.title_text)
        TextView textView;

        public AvatarTitleCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            setNormalBackground();
        }

        /**
         * Applies the avatar_label art setting to the title text as an image or a color. A missing
         * setting leaves the current background unchanged.
         */
        public void setNormalBackground() {
            try {
                JSONObject nameField = GraphicStoryImageHelper.getInstance().get("avatar_label");
                if (nameField != null) {
                    if (nameField.has("name")) {
                        String backgroundFilename = nameField.getString("name");
                        Drawable d;
                        if (nameField.has("patch9")) {
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get());
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }
                        if (d != null) {
                            textView.setBackground(d);
                        }
                    } else if (nameField.has("color")) {
                        String color = nameField.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        textView.setBackgroundColor(Color.parseColor(color));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Like setNormalBackground but for avatar_label_player; here the "patch9" object itself is
         * passed to the drawable loader instead of only testing for the key.
         */
        public void setPlayerBackground() {
            try {
                JSONObject nameField = GraphicStoryImageHelper.getInstance().get("avatar_label_player");
                if (nameField != null) {
                    if (nameField.has("name")) {
                        String backgroundFilename = nameField.getString("name");
                        Drawable d;
                        if (nameField.has("patch9")) {
                            JSONObject patch9 = nameField.getJSONObject("patch9");
                            d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get(), patch9);
                        } else {
                            d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                        }
                        if (d != null) {
                            textView.setBackground(d);
                        }
                    } else if (nameField.has("color")) {
                        String color = nameField.getString("color");
                        if (!color.startsWith("#")) color = "#" + color;
                        textView.setBackgroundColor(Color.parseColor(color));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the avatar's alias, capitalized, falls back to the title when no alias exists, and
         * replaces any avatar picture from an earlier bind. The picture comes from the art setting
         * keyed by the lowercase title, or else from "characters/<title>/<title>.png".
         */
        public void setTitle(String title) {
            boolean hasAvatarAlias = EngineManager.getInstance(activityReference.get()).hasAvatarAlias(title);
            String alias = EngineManager.getInstance(activityReference.get()).getAvatarAlias(title);
            // An empty alias stays empty when the engine reports that an alias is registered; the
            // title is used only when there is neither an alias nor a registration.
            if ("".equals(alias) && !hasAvatarAlias) {
                alias = title;
            }
            textView.setText(Utils.capitalize(alias));
            setTextSize(textView, R.dimen.text_avatar_title_text_size);

            // Loading errors are swallowed below, leaving d null, so an avatar without a picture
            // simply shows its name.
            JSONObject avatar = GraphicStoryImageHelper.getInstance().get(title.toLowerCase());
            Drawable d = null;
            if (avatar != null && avatar.has("name")) {
                try {
                    d = DialogUtil.getInstance().getDrawableFromAssets(avatar.getString("name") + ".png", activityReference.get());
                } catch (Exception e) {
                }
            } else {
                try {
                    d = DialogUtil.getInstance().getDrawableFromAssets("characters/" + title + "/" + title + ".png", activityReference.get());
                } catch (Exception e) {
                }
            }

            // Removing the previously tagged image first keeps a recycled row from collecting one
            // picture per bind.
            View oldView = cellAvatarTitle.findViewWithTag("avatar");
            if (oldView != null) {
                cellAvatarTitle.removeView(oldView);
            }

            // The player title ignores the capitalized alias set above and shows the "player"
            // alias as written, or "You" when there is none.
            if (title.toLowerCase().equals("player")) {
                if (EngineManager.getInstance(activityReference.get()).hasAvatarAlias("player")) {
                    textView.setText(EngineManager.getInstance(activityReference.get()).getAvatarAlias("player"));
                } else {
                    textView.setText("You");
                }
                setPlayerBackground();
                setGravityRight();
                if (d != null) {
                    ImageView image = new ImageView(activity);
                    image.setImageDrawable(d);
                    image.setTag("avatar");

                    float avatarSize = activityReference.get().getResources().getDimension(R.dimen.to_avatar_size);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) avatarSize, (int) avatarSize);

                    image.setLayoutParams(params);
                    cellAvatarTitle.addView(image);
                }
            } else {
                setNormalBackground();
                setGravityLeft();

                if (d != null) {
                    ImageView image = new ImageView(activity);
                    image.setImageDrawable(d);
                    image.setTag("avatar");

                    float avatarSize = activityReference.get().getResources().getDimension(R.dimen.to_avatar_size);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) avatarSize, (int) avatarSize);

                    image.setLayoutParams(params);
                    // Index 0 puts other avatars' pictures before the name, while the player's
                    // picture is appended after it.
                    cellAvatarTitle.addView(image, 0);
                }
            }
        }

        public void setColor(int color) {
            textView.setTextColor(color);
        }

        /**
         * Left gravity is used for other avatars and right gravity for the player; the text itself
         * stays centered in both.
         */
        public void setGravityLeft() {
            cellAvatarTitle.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            container.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        public void setGravityRight() {
            cellAvatarTitle.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            container.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        /**
         * Sets only the top margin of the title row from the "margin" object; bottom, left and
         * right stay 0. "top_px" is scaled by density and a plain "top" is a fraction of the
         * screen height times density.
         */
        public void handleMargin(JSONObject choiceBackground) throws JSONException {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) cellAvatarTitle.getLayoutParams();
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if (choiceBackground.has("margin")) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                float density = metrics.density;

                JSONObject margin = choiceBackground.getJSONObject("margin");
                if (margin.has("top_px")) {
                    top = (int) (margin.getInt("top_px") * density);
                } else if (margin.has("top")) {
                    top = (int) (margin.getDouble("top") * metrics.heightPixels * density);
                }
            }
            params.setMargins(left, top, right, bottom);
        }
    }

    /**
     * Divider row whose image and size come from the text_separator art setting when the cell is
     * created; without that setting the layout's defaults remain.
     */
    public class SeparatorCell extends RecyclerView.ViewHolder {

        @BindView(R.id.separator_image)
        ImageView separatorImage;

        @BindView(R.id.separator_container)
        LinearLayout separatorContainer;

        public SeparatorCell(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            try {
                JSONObject textSeparator = GraphicStoryImageHelper.getInstance().get("text_separator");

                if (textSeparator != null) {
                    if (textSeparator.has("name")) {
                        String backgroundFilename = textSeparator.getString("name");

                        // The literal name "null" skips the image, so a separator can be sized
                        // through "rect" without showing a picture.
                        if (!backgroundFilename.equals("null")) {
                            Drawable d;
                            if (textSeparator.has("patch9")) {
                                JSONObject patch9 = textSeparator.getJSONObject("patch9");
                                d = DialogUtil.getInstance().getNinePartDrawable(backgroundFilename + ".png", activityReference.get(), patch9);
                            } else {
                                d = DialogUtil.getInstance().getDrawableFromAssets(backgroundFilename + ".png", activityReference.get());
                            }
                            if (d != null) {
                                separatorImage.setImageDrawable(d);
                            }
                        }
                    }

                    // Width defaults to match-parent and height to wrap-content. A fraction of the
                    // screen takes precedence over a "_px" value. Example: width 0.5 on a 1080 px
                    // screen gives 540; height_px 4 at density 3 gives 12.
                    if (textSeparator.has("rect")) {
                        JSONObject rect = textSeparator.getJSONObject("rect");

                        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                        float density = metrics.density;

                        int height = (int)ViewGroup.LayoutParams.WRAP_CONTENT;
                        int width = (int)ViewGroup.LayoutParams.MATCH_PARENT;
                        int windowHeight = metrics.heightPixels;
                        int windowWidth = metrics.widthPixels;

                        if (rect.has("width")) {
                            width = (int)(windowWidth * rect.getDouble("width"));
                        } else if (rect.has("width_px")) {
                            width = (int)(rect.getInt("width_px") * density);
                        }

                        if (rect.has("height")) {
                            height = (int)(windowHeight * rect.getDouble("height"));
                        } else if (rect.has("height_px")) {
                            height = (int)(rect.getInt("height_px") * density);
                        }

                        ViewGroup.LayoutParams params = separatorContainer.getLayoutParams();

                        if (params != null) {
                            params.width = width;
                            params.height = height;

                            separatorContainer.setLayoutParams(params);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so it holds no reference to the adapter, and it reaches the activity only through the
     * weak reference. If the activity has been collected, the task does nothing.
     */
    private static class ChoiceSelectedAsyncTask extends AsyncTask<Void, Void, Void> {
        final WeakReference<bfgActivity> fActivity;
        final Action action;
        final Integer index;

        public ChoiceSelectedAsyncTask(WeakReference<bfgActivity> activity, Action action, Integer index) {
            this.fActivity = activity;
            this.action = action;
            this.index = index;
        }

        /**
         * Runs on a worker thread, so the premium prompt and the engine's waypoint trigger are
         * called off the main thread. Premium choices not yet bought go to the activity's purchase
         * prompt; every other choice posts "HIDE_CURRENCY" and triggers the waypoint.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (fActivity != null) {
                bfgActivity activity = fActivity.get();
                if (activity != null) {
                    // A premium choice that was already bought is handled like a normal choice and
                    // triggers its waypoint directly.
                    if (isPremiumChoice(action.shorter) && !PremiumChoiceManager.getInstance().alreadyPurchased(action.identifier)) {
                        activity.premiumChoicePrompt(action, index.toString());
                    } else {
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            NSNotification n = NSNotification.notificationWithName("HIDE_CURRENCY", null);
                            nc.postNotification(n, 0);
                        }
                        // The 1-based button index is passed as a string together with the action
                        // identifier, so the engine receives both the chosen waypoint and the
                        // button position.
                        EngineManager.getInstance(activity).triggerWaypoint(action.identifier, index.toString());
                    }
                }
            }
            return null;
        }
    }
}
