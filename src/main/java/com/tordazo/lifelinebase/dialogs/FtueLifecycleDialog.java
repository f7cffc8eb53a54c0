/*
 * Shows a non-cancelable popup from the ftue_core_loop layout whose button fires two bursts of
 * currency-icon particles and then closes the dialog. onCreateDialog builds the dialog and binds
 * the button and root through ButterKnife to the window's decor view. The generated binding routes
 * button taps to letsGoButton.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.plattysoft.leonids.ParticleSystem;
import com.tordazo.lifelinebase.R;

public class FtueLifecycleDialog extends DialogFragment {

    @BindView(R.id.ftue_cycle_button)
    Button ftueCycleButton;

    @BindView(R.id.ftue_root)
    RelativeLayout ftueRoot;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog ftueCycleDialog = new Dialog(getActivity(), R.style.PopupDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.ftue_core_loop, null, false);
        ftueCycleDialog.setTitle(null);
        ftueCycleDialog.setContentView(v);
        // Back presses and outside touches can't close the dialog, so the delayed dismiss after
        // the button tap is the path this class provides.
        ftueCycleDialog.setCancelable(false);

        // Binding must come after setContentView, because the views are looked up under the decor
        // view. Binding earlier would fail to find the required views.
        ButterKnife.bind(this, ftueCycleDialog.getWindow().getDecorView());

        return ftueCycleDialog;
    }

    @OnClick(R.id.ftue_cycle_button)
    public void letsGoButton(){

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_currency1);
        // Each system allows up to 100 particles that live 5000 ms. Both bursts start from the
        // button's position at the same tap, one per currency icon.
        new ParticleSystem(ftueRoot, 100, drawable, 5000)
                .setSpeedRange(0.2f, 0.5f)
                .oneShot(ftueCycleButton, 100);


        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_currency2);
        new ParticleSystem(ftueRoot, 100, drawable, 5000)
                .setSpeedRange(0.2f, 0.5f)
                .oneShot(ftueCycleButton, 100);

        // Handler() attaches to the current thread's looper. The click arrives on the UI thread,
        // so the dismiss runs there too.
        final Handler handler = new Handler();
        // Dismisses 1.5 s after the tap, while the particles are still within their 5 s lifetime,
        // unless the dialog has left its activity meanwhile; the activity may have saved its state.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }

        }, 1500);

    }

}
