package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine's GL view: no renderer is set. It keeps the keys handed to the
 * native game and whether the game is paused.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public final List<Integer> keysDown = new ArrayList<Integer>();
	public boolean paused = false;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { keysDown.add(keyCode); return true; }

	@Override public void onPause() { paused = true; super.onPause(); }

	@Override public void onResume() { paused = false; super.onResume(); }
}
