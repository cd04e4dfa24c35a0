package com.solvelin.Solvelin.engine;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is created per SolvelinEngine; logoCache is a plain HashMap.
 */
public class LogoLoader {

    private static final String TAG = LogoLoader.class.getName();

    private Map<String, Bitmap> logoCache = new HashMap<String, Bitmap>();



}
