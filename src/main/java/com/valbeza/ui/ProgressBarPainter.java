/*
 * Paints the progress bar's background and foreground for a Synth look and feel by passing each
 * call, with its arguments unchanged, to the inherited painter.
 */
package com.valbeza.ui;

import com.easynth.designer.laf.painter.EaSynthPainter;

import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;

public class ProgressBarPainter extends EaSynthPainter
{
    public ProgressBarPainter()
    {
        super();
    }

    public void paintProgressBarBackground(SynthContext context, Graphics g,
					   int x, int y,
					   int width, int height,
					   int orientation)
    {
	super.paintProgressBarBackground( context, g, x, y, width, height, orientation );
    }

    /**
     * Synth calls this with the bounds of the filled part of the bar, not the whole bar.
     */
    public void paintProgressBarForeground(SynthContext context, Graphics g,
					   int x, int y,
					   int width, int height,
					   int orientation)
    {
	super.paintProgressBarForeground( context, g, x, y, width, height, orientation );
    }

}
