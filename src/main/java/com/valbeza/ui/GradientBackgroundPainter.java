package com.valbeza.ui;

import javax.swing.plaf.synth.SynthPainter;

/**
 * Synth painter named in a Synth look and feel's theme file.
 */
public class GradientBackgroundPainter extends SynthPainter {

    /**
     * Synth builds the painter from the theme file, so a public constructor with no arguments is
     * needed.
     */
    public GradientBackgroundPainter() {
    }
}
