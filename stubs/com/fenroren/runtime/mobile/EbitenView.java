// Stand-in for the game runtime's view (the engine's Android binding), which is not rebuilt here: it runs and draws no game.
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public EbitenView(Context context) {
        super(context);
    }

    /**
     * Empty here, whereas Ebiten's view pauses its game loop.
     */
    public void suspendGame() {
    }

    public void resumeGame() {
    }

    protected void onErrorOnGameUpdate(Exception e) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
