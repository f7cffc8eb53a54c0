/*
 * Shows a full-screen, non-cancelable dialog built from the guided_start layout, with a button
 * container that createFtueButtons can fill with one button per guided chapter. Each such button
 * starts its chapter from the given activity and closes the dialog.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.model.GameBook;

import java.util.ArrayList;

public class GuidedStartDialog extends DialogFragment {
    /**
     * Container that createFtueButtons empties and refills.
     */
    @BindView(R.id.button_container) LinearLayout buttonContainer;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.guided_start, null, false);
        dialog.setTitle(null);
        dialog.setContentView(v);
        // Back press does not close this dialog.
        dialog.setCancelable(false);
        ButterKnife.bind(this, dialog.getWindow().getDecorView());

        // Set after setContentView so the window takes the whole screen in both width and height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Java assert statements run only when assertions are enabled, so these checks normally do
        // nothing at run time.
        assert FtueManager.getInstance().getBfgActivityWeakReference() != null;
        assert FtueManager.getInstance().getBfgActivityWeakReference().get() != null;

        animateViews();

        return dialog;
    }

    private void animateViews() {
    }

    /**
     * Rebuilds the container, skipping null entries and those whose chapter ID GameBookService
     * cannot resolve; for example, two books of which one is unknown give a single button. Sizes
     * are raw pixels: a minimum width of 150, side padding of 10 and a gap of 10 below each
     * button.
     */
    private void createFtueButtons(ArrayList<FtueManager.FtueBook> ftueChapters, final bfgActivity menu) {
        assert ftueChapters.size() > 0;

        buttonContainer.removeAllViews();

        for (int i = 0; i < ftueChapters.size(); i++) {
            FtueManager.FtueBook book = ftueChapters.get(i);

            final FtueManager.FtueBook ftueBook = book;
            if (ftueBook != null) {
                // The chapter is resolved here and captured by the click listener, so the button
                // always starts the chapter found at build time.
                final GameBook chapter = GameBookService.getInstance().getGamebookByChapterID(ftueBook.getChapterID());

                if (chapter != null) {
                    Button ftueButton = new Button(getActivity());
                    ftueButton.setBackgroundResource(R.drawable.rounded_corner_button_yellow);
                    ftueButton.setMinimumWidth(150);
                    ftueButton.setText(ftueBook.getChapterTitle());
                    ftueButton.setTextColor(getResources().getColor(R.color.black));
                    ftueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The chapter index is passed as text, and a new AnswersLogger is
                            // created for each click.
                            MainMenu.startGame(chapter.getName(), Integer.toString(chapter.getChapterIndex()), chapter.getChapterID(), menu, new AnswersLogger());
                            GuidedStartDialog.this.dismiss();
                        }
                    });
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 10);
                    ftueButton.setPadding(10, 0, 10, 0);
                    ftueButton.setLayoutParams(params);

                    buttonContainer.addView(ftueButton);
                }
            }
        }
    }


}
