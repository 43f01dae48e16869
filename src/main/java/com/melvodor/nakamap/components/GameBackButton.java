package com.melvodor.nakamap.components;

import android.content.Context;
import android.widget.FrameLayout;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.utils.IntentUtils;

/**
 * Floating "back to the game" button, shown while the app was opened from a game: a tap opens the
 * game's back scheme and reports that the button is done.
 */
public class GameBackButton extends FrameLayout {

    public interface GameBackButtonListener {
        void onGameBackButtonFinished();
    }

    private final ImageLoaderView mIcon;
    private GameBackButtonListener mListener;

    public GameBackButton(Context context) {
        super(context);
        inflate(context, R.layout.lobi_game_back_button, this);
        mIcon = findViewById(R.id.lobi_game_back_button_icon);
        setOnClickListener(v -> {
            final String scheme = ((NakamapApplication) getContext().getApplicationContext()).getGameBackScheme();
            IntentUtils.startActivitySafely(getContext(), scheme);
            if (mListener != null) {
                mListener.onGameBackButtonFinished();
            }
        });
    }

    public void setIconUrl(String url) {
        mIcon.loadImage(url);
    }

    public void setGameBackButtonListener(GameBackButtonListener listener) {
        mListener = listener;
    }
}
