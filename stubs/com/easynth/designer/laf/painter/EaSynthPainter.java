/*
 * Stand-in for the EaSynth look and feel's painter, which no registry serves. It paints nothing of
 * its own: the Synth painting it inherits is all that its subclasses get.
 */
package com.easynth.designer.laf.painter;

import javax.swing.plaf.synth.SynthPainter;

public class EaSynthPainter extends SynthPainter {

    public EaSynthPainter() {
    }
}
