/*
 * Builds the uninstaller's progress view: two bold, centered status labels above the progress bar
 * of the ProgressPanel base, colored from CustomUninstaller settings. The constructor replaces the
 * base panel's contents with the panel built by getPanel. When the clickFreeUninstaller property
 * is true, the labels are neither added to the layout nor updated, leaving only the progress bar.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Panel with status labels and a progress bar. **/
public class StatusPanel extends ProgressPanel
        implements UninstallPropertyNames, JExpressConstants {

    /**
     * These placeholder labels are replaced by new ones each time getPanel runs.
     */
    protected JLabel upperStatusLabel = new JLabel("                                  ");
    protected JLabel lowerStatusLabel = new JLabel("                                  ");

    public StatusPanel(PropertyList properties) {
        super(properties);

        // Each color is applied only when CustomUninstaller supplies one; otherwise the base
        // panel's colors remain.
        Color progressBarColor = CustomUninstaller.getProgressBarColor();
        if (progressBarColor != null)
            setForegroundColor(progressBarColor);
        Color backgroundColor = CustomUninstaller.getBackgroundColor();
        if (backgroundColor != null)
            setBackgroundColor(backgroundColor);
        String programName = getPropertyList().getProperty("programName", "");
        lowerStatusLabel.setText(programName);
        // The status panel, with its notices area, takes the place of the plain progress panel
        removeAll();
        add(getPanel(), BorderLayout.CENTER);
    }

    public void updateUpperStatusLabel(String text) {
        // Does nothing in click-free mode, because the labels are not on screen there.
        if (!getPropertyList().getBooleanProperty("clickFreeUninstaller", false))
            UiLayoutUtilities.update(upperStatusLabel, text);
    }

    public void updateLowerStatusLabel(String text) {
        if (!getPropertyList().getBooleanProperty("clickFreeUninstaller", false))
            UiLayoutUtilities.update(lowerStatusLabel, text);
    }

    protected JPanel getPanel() {
        // Sets this panel's layout and margin border, recreates both labels (the upper one shows
        // the localized "Uninstalling"), and stacks the notices above the progress bar, which
        // stretches horizontally through weightx 1.0 and HORIZONTAL fill.
        this.setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JPanel p = new JPanel();
        GridBagControl controller = new GridBagControl(p);
        upperStatusLabel = new JLabel(getLocalizedString("Uninstalling"), SwingConstants.CENTER);
        lowerStatusLabel = new JLabel("   ", SwingConstants.CENTER);
        if (!getPropertyList().getBooleanProperty("clickFreeUninstaller", false)) {
            controller.addVerticalSpace();
            controller.addCentered(getNoticesPanel());
            controller.addVerticalSpace();
        }
        controller.endRow(gbc, getProgressPanel());
        panel.add(p);

        return panel;
    }

    private JPanel getNoticesPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        GridBagControl controller = new GridBagControl(panel);

        // Each label is made bold and given its own row, followed by a blank row that separates
        // them from the progress bar.
        Fonts.setFont(upperStatusLabel, Fonts.Bold);
        controller.endRow(upperStatusLabel);
        Fonts.setFont(lowerStatusLabel, Fonts.Bold);
        controller.endRow(lowerStatusLabel);
        controller.addBlankRow();

        return panel;
    }

    private String getLocalizedString(String text) {
        return Localize.strings().getString(text);
    }

}
