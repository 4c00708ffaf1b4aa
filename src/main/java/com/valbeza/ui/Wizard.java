package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.MessageSender;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * <p>A Wizard steps through a process one screen at a time.</p>
 * 
 * <p>Wizard extends JPanel with a BorderLayout. A CardLayout panel called CardPanel
 * sits in the center and holds one WizardPanel per step; the cancel, previous and
 * next buttons sit in a button panel placed at the position returned by
 * getButtonsPosition().</p>
 */

public class Wizard extends JPanel implements ActionListener, MessageSender {
	
	private static Log log = new Log("wizard");

	/** The index of the active wizard panel */	
	protected int panelIndex = 0;
	/** Set once the first panel has been shown. */
	private boolean started = false;
    /** The index of the most recent wizard panel */
	protected int mostRecentPanelIndex = 0;
    /**
     * The panels that make up this wizard's card layout
     */
	private List panels = new Vector();
    /**
     * The active wizard panel
     */
	private WizardPanel panel = null;
    /**
     * Has this wizard been cancelled?
     */
	private boolean cancelled = false;
    /**
     * Has this wizard been aborted?
     */
	private boolean aborted = false;
    /**
     * This wizard's buttons
     */
	private JPanel buttons;
    /**
     * True to include the wizard buttons in this panel
     */
	private boolean includeWizardButtons = true;
    /**
     * The panel that contains all of the panels in this wizard at any given time
     */
	private JPanel cardPanel;
    /**
     * The name of the most recently shown card
     */
	private String lastCard = "";
    /**
     * The wizard buttons' icons
     */
	private ButtonsIcons buttonsIcons = new ButtonsIcons();
    /**
     * The next wizard button
     */
	private JButton nextButton;
    /**
     * The previous wizard button
     */
	private JButton previousButton;
    /**
     * The cancel wizard button
     */
	private JButton cancelButton;
	
	private Color backgroundColor = null;
	private Color textColor = null;
	private boolean backgroundOpaque = true;
    private boolean showIcons = true;

    /** The default wizard button label for cancelling this wizard */
	private String cancelButtonLabel = "Cancel";
    /** The default wizard button label for showing the previous panel */
	private String previousButtonLabel = "Back";
    /** The default wizard button label for showing the next panel */
	private String nextButtonLabel = "Next";
    /** The default wizard button label for finishing this wizard */
	private String finishedButtonLabel = "Finished";

    /**
     * The wizard button icon for the default cancelButtonLabel (Cancel)
     */
	private String cancelButtonIconName = "cancel-jexpress.png";
    /**
     * The wizard button icon for the default previousButtonLabel (Back)
     */
	private String previousButtonIconName = "back-jexpress.png";
    /**
     * The wizard button icon for the default nextButtonLabel (Next)
     */
	private String nextButtonIconName = "forward-jexpress.png";
    /**
     * The wizard button icon for the default finishedButtonLabel (Finished)
     */
	private String finishedButtonIconName = "ok-jexpress.png";
    /**
     * The wizard button icon for the default finishedButtonLabel (Install)
     */
	private String installButtonIconName = "install-jexpress.png";

	/**
	 * The name of the active panel (or empty for none)
	 */
	private String activePanel = "";
	
	/**
	 * For synchronous messages
	 */
	private MessageDelegate messenger = new MessageDelegate();
	
	/**
	 * A click is only acted on if the current panel still allows that button, checked again at
	 * click time, because the button's enabled state is set later on the event thread.
	 */
	public synchronized void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == previousButton) {
			if (getCurrentPanel().isPreviousButtonEnabled()) {
		   		log.write("previous button clicked");
		   		showPrevious();
			} else {
		   		log.write("previous button clicked but ignored");			
		   	}
		} else if (source == nextButton) {
			if (getCurrentPanel().isNextButtonEnabled()) {
		   		log.write("next button clicked");
		   		showNext();
			} else {
		   		log.write("next button clicked but ignored");			
		   	}
	   	} else if (source == cancelButton) {
			if (getCurrentPanel().isCancelButtonEnabled()) {
		   		log.write("cancel button clicked");
		   		cancel();
			} else {
		   		log.write("cancel button clicked but ignored");			
		   	}
		}
	}
	
	public List getPanels() {
        return panels;
	}
	
	/**
	 * An unknown name does nothing. A disabled panel is skipped by next/previous navigation and
	 * refused by showPanel().
	 */
	public synchronized void setEnabledNamedPanel(String name, boolean enabled) {
		WizardPanel panel = getPanel(name);
		if (panel != null) {
			panel.setEnabled(enabled);
			log.write(name + " enabled: " + enabled);
		}
	}
	
    public synchronized void setBackgroundOpaque(boolean opaque) {
		backgroundOpaque = opaque;
		if (cardPanel != null) {
			cardPanel.setOpaque(backgroundOpaque);
		}
		for (int i=0; i<panels.size(); i++) {
			WizardPanel panel = getPanel(i);
	        ImagePanel.setBackgroundTransparent(panel);			
		}
		log.write("set wizard opaque: " + opaque);
    }
	
	public synchronized void setBackgroundColor(Color color) {
		backgroundColor = color;
		if (cardPanel != null) {
			UiLayoutUtilities.setBackgroundColor(cardPanel, backgroundColor);
		}
		if (buttons != null) {
			UiLayoutUtilities.setBackgroundColor(buttons, backgroundColor);
		}
		if (panels != null) {
			for (int i=0; i<panels.size(); i++) {
				WizardPanel p = getPanel(i);
				UiLayoutUtilities.setBackgroundColor(p, backgroundColor);
			}
		}
	}
	
	public synchronized void setTextColor(Color color) {
		textColor = color;
		if (cardPanel != null) {
			UiLayoutUtilities.setTextColor(cardPanel, textColor);
		}
		if (buttons != null) {
			UiLayoutUtilities.setTextColor(buttons, textColor);
		}
		if (panels != null) {
			for (int i=0; i<panels.size(); i++) {
				WizardPanel p = getPanel(i);
				UiLayoutUtilities.setTextColor(p, textColor);
			}
		}
	}
	
	public void setDefaultFinishedButtonLabel(String s) {
		finishedButtonLabel = s;
	}
	
	public void setDefaultFinishedButtonIconName(String s) {
		finishedButtonIconName = s;
	}
	
	public void setDefaultInstallButtonIconName(String s) {
		installButtonIconName = s;
	}
	
	public void setDefaultCancelButtonLabel(String s) {
		cancelButtonLabel = s;
		if (cancelButton != null) {
			cancelButton.setText(getDefaultCancelButtonLabel());
			checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());
		}
	}
	
	public void setDefaultCancelButtonIconName(String s) {
		cancelButtonIconName = s;
	}
	
	public synchronized void setDefaultPreviousButtonLabel(String s) {
		previousButtonLabel = s;
		if (previousButton != null) {
			previousButton.setText(getDefaultPreviousButtonLabel());
			checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
		}
	}
	
	public void setDefaultPreviousButtonIconName(String s) {
		previousButtonIconName = s;
	}
	
	public synchronized void setDefaultNextButtonLabel(String s) {
		nextButtonLabel = s;
		if (nextButton != null) {
			nextButton.setText(getDefaultNextButtonLabel());
			checkButtonLabel(nextButton, getDefaultNextButtonLabel());
		}
	}
	
	public void setDefaultNextButtonIconName(String s) {
		nextButtonIconName = s;
	}
	
	public void setShowIcons(boolean show) {
		showIcons = show;
		buttonsIcons.setShowIcons(showIcons);
		log.write("show icons: " + showIcons);
	}
	
    /**
     * You cannot be both active and entered in a panel. Wait for the 
     * other panels to leave before you enter
     * @param panel the panel you wish to enter
     */
	private synchronized void enterPanel(WizardPanel panel) {
		// This waits for a different panel that is still active. activePanel is cleared only by a
		// PanelLeaver run on the event thread, and this method holds the wizard lock while it
		// spins with Thread.yield(), so it does not wait on the event thread.
		if (activePanel.length() > 0 && !activePanel.equals(panel.getName())) {
			log.write(activePanel + " is active. Waiting...");
			// On the event thread the wait could never end, because the leave runs there too.
			while(activePanel.length() > 0 && !SwingUtilities.isEventDispatchThread()) {
				Thread.yield();
			}
		}

		synchronized(panels) {
			class PanelEnterer implements Runnable {
				WizardPanel panel;
				
				public PanelEnterer(WizardPanel panel) {
					this.panel = panel;
				}
				
				public void run() {
					synchronized(panels) {
						// activePanel is set on the event thread just before enter(), and it stays
						// set until a later PanelLeaver clears it.
						activePanel = this.panel.getName();
						this.panel.enter();
						messenger.sendMessage(this.panel, "enter");
					}
				}
			}
			SwingUtilities.invokeLater(new PanelEnterer(panel));
		}
	}
	
    /**
     * You cannot be both active and entered in a panel. Make sure that I'm leaving
     * the panel I really mean to leave
     * @param panel the panel you wish to leave
     */
	private synchronized void leavePanel(WizardPanel panel) {
		// A name mismatch here only logs a warning. The leave is still queued, and its runnable
		// clears activePanel whichever panel was active.
		if (activePanel.length() > 0 && !activePanel.equals(panel.getName())) {
			log.write("WARNING: leaving " + 
						panel.getName() + " while " + activePanel + " is active.");
		} else {
			log.write("leaving " + panel.getName());
		}
		synchronized(panels) {
			class PanelLeaver implements Runnable {
				WizardPanel panel;
				
				public PanelLeaver(WizardPanel panel) {
					this.panel = panel;
				}
				
				public void run() {
					synchronized(panels) {
						// The order is leave(), then the "leave" message, then clearing
						// activePanel. enterPanel() waits on the cleared name, so a following
						// enter only proceeds after listeners have seen the leave.
						this.panel.leave();	
						messenger.sendMessage(this.panel, "leave");
						activePanel = "";
					}
				}
			}
			SwingUtilities.invokeLater(new PanelLeaver(panel));
		}
	}
	
    /**
     * Get a panel by name
     * @param name the panel's name
     * @return the panel (or null if no panel with this name exists)
     */
	public synchronized WizardPanel getPanel(String name) {

		WizardPanel panel = null;
		int index = getPanelIndex(name);
        if (index >= 0) {
        	panel = getPanel(index);
        }

		return panel;
	}

    /**
     * Get a panel's index by name
     * @param name the panel's name
     * @return the panel's index (or -1 if no panel with this name exists)
     */
	public synchronized int getPanelIndex(String name) {
		
		WizardPanel panel = null;
		int index = -1;
		
		// Search for the panel with the desired name
		boolean found = false;
		for (int i=0; i<panels.size() && !found; i++) {
			panel = getPanel(i);
			if (panel.getName().equals(name)) {
				index = i;
				found = true;
			}
		}
		
		return index;
	}

    /**
     * Get the current panel
     * @return the current wizard panel
     */
	public synchronized WizardPanel getCurrentPanel() {
        return getPanel(panelIndex);
	}
	
	public synchronized boolean isFirstPanel() {
		// The panel counts as first when no enabled panel comes before it. Disabled panels are
		// skipped, so with panels 0 and 1 disabled, panel 2 is first.
		int i = panelIndex - 1;
		while (i>=0 && !isPanelIndexEnabled(i)) {
			i--;
		}
		boolean answer = i < 0;
		log.write("is first active panel:" + answer);
		return answer;
	}
	
	public synchronized boolean isLastPanel() {
		int i = panelIndex + 1;
		// The panel counts as last when every later panel is disabled, which is when the scan
		// reaches panels.size().
		while (i<panels.size() && !isPanelIndexEnabled(i)) {
			i++;
		}
		boolean answer = i == panels.size();
		log.write("is last active panel: " + answer);
		return answer;
	}
	
	/**
	 * Returns -1 when every panel is disabled or there are no panels.
	 */
	public synchronized int getLastActivePanel() {
		int i = panels.size() - 1;
		while (i>=0 && !isPanelIndexEnabled(i)) {
			i--;
		}
		log.write("last active panel: " + i);
		return i;
	}
	
	public boolean isCancelled() {
        return cancelled;
	}
	
	/**
	 * Returns an empty string if the stored index does not name a panel.
	 */
	public synchronized String getMostRecentPanelName() {
		String s = "";
		if (mostRecentPanelIndex >= 0) {
			WizardPanel panel = getPanel(mostRecentPanelIndex);
			if (panel != null) {
				s = panel.getName();
			}
		}
		return s;
	}
	
	public int getMostRecentPanelIndex() {
		return mostRecentPanelIndex;
	}
	
	public int getPanelIndex() {
		return panelIndex;
	}
	
	public JButton getNextButton() {
		return nextButton;
	}
	
	public JButton getPreviousButton() {
		return previousButton;
	}
	
	public JButton getCancelButton() {
		return cancelButton;
	}
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public String getDefaultFinishedButtonLabel() {
		return finishedButtonLabel;
	}
	
	public String getDefaultFinishedButtonIconName() {
		return finishedButtonIconName;
	}
	
	public String getDefaultInstallButtonIconName() {
		return installButtonIconName;
	}
	
	public String getDefaultCancelButtonLabel() {
		return cancelButtonLabel;
	}
	
	public String getDefaultCancelButtonIconName() {
		return cancelButtonIconName;
	}
	
	public String getDefaultPreviousButtonLabel() {
		return previousButtonLabel;
	}
	
	public String getDefaultPreviousButtonIconName() {
		return previousButtonIconName;
	}
	
	public String getDefaultNextButtonLabel() {
		return nextButtonLabel;
	}
	
	public String getDefaultNextButtonIconName() {
		return nextButtonIconName;
	}
	
    /**
     * Get a panel by index
     *
     * @param index the index of the wizard panel
     * @return the wizard panel at this index
     */
	public synchronized WizardPanel getPanel(int index) {
        return (WizardPanel) panels.get(index);
	}
	
	public boolean isPanelIndexEnabled(int i) {
		return getPanel(i).isEnabled();
	}
	
	public String getButtonsPosition() {
		return BorderLayout.SOUTH;
	}
	
    public void createPanel() {
    	
		final Wizard wizard = this;

		SwingRunner.invokeAndWait(new Runnable() {
			public void run() {
			
		        // assemble the wizard layout

		        EmptyBorder emptyMargin = new EmptyBorder(UiLayoutUtilities.InitialDefaultMargin, UiLayoutUtilities.InitialDefaultMargin,
		        		UiLayoutUtilities.InitialDefaultMargin, UiLayoutUtilities.InitialDefaultMargin);
		        wizard.setLayout(new BorderLayout());

		        // assemble the card panel that holds the wizard panels

		        cardPanel = new JPanel();
		        cardPanel.setName("CardPanel");
		        cardPanel.setLayout(new CardLayout());
		        cardPanel.setOpaque(backgroundOpaque);
		        if (backgroundColor != null) {
		        	cardPanel.setBackground(backgroundColor);
		        }
		        wizard.add(cardPanel, BorderLayout.CENTER);

		        // assemble wizard buttons
		        int strutDimension;
		        String buttonsPosition = getButtonsPosition();
		        Box buttonBox;
		        if (buttonsPosition.equals(BorderLayout.NORTH) || buttonsPosition.equals(BorderLayout.SOUTH)) {
		        	buttonBox = Box.createHorizontalBox();
		        	// The strut placed above the button box fixes a minimum width for the button
		        	// panel: 350 when the buttons run horizontally (NORTH/SOUTH), and 150 when
		        	// they are stacked at WEST/EAST.
		        	strutDimension = 350;
		        } else {
		        	buttonBox = Box.createVerticalBox();
		        	strutDimension = 150;
		        }
		        buttonBox.setName("ButtonBox");

		        // cancelButton

		        buttonBox.add(buttonGlue(buttonsPosition));
		        cancelButton = buttonsIcons.getIconTextButton(getDefaultCancelButtonLabel(), getDefaultCancelButtonIconName());
		        // All three buttons start disabled. updateButtons() enables them from the first
		        // panel's settings once a panel is shown.
		        cancelButton.setEnabled(false);
		        cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		        buttonBox.add(cancelButton);

		        // previousButton

		        buttonBox.add(buttonGlue(buttonsPosition));
		        previousButton = buttonsIcons.getIconTextButton(getDefaultPreviousButtonLabel(), getDefaultPreviousButtonIconName());
		        previousButton.setEnabled(false);
		        previousButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		        buttonBox.add(previousButton);

		        // nextButton (or finishButton), sized for the longer of both labels

		        buttonBox.add(buttonGlue(buttonsPosition));
		        // The next button starts with the longer of the "Next" and "Finished" labels, so
		        // its preferred size already fits the text shown on the last panel. For example,
		        // "Finished" (8 characters) beats "Next" (4).
		        String startWithText = getDefaultFinishedButtonLabel().length() > getDefaultNextButtonLabel().length() ?
		        							getDefaultFinishedButtonLabel() :
		        							getDefaultNextButtonLabel();
		        
		        log.write("initial next button label: " + startWithText);			        
		        
		        nextButton = buttonsIcons.getIconTextButton(startWithText, getDefaultNextButtonIconName());
		        nextButton.setEnabled(false);
		        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
		        buttonBox.add(nextButton);
		        buttonBox.add(buttonGlue(buttonsPosition));

		        buttons = new JPanel();
		        buttons.setName("ButtonsPanel");
		        buttons.setLayout(new BorderLayout());
		        buttons.setBorder(emptyMargin);
		        if (backgroundColor != null) {
		        	buttons.setBackground(backgroundColor);
		        }
		        buttons.add(buttonBox, BorderLayout.CENTER);
		        buttons.add(Box.createHorizontalStrut(strutDimension), BorderLayout.NORTH);

		        if (includeWizardButtons) {
		        	wizard.add(buttons, buttonsPosition);
		        }

		        // Listeners are added only here, so calling createPanel() a second time would
		        // create new buttons and attach listeners to those new buttons as well.
		        addActionListeners();
			}
		});
	}
	
    public Component buttonGlue(String buttonsPosition) {
        Component glue;
        if (buttonsPosition.equals(BorderLayout.NORTH) || buttonsPosition.equals(BorderLayout.SOUTH)) {
        	glue = Box.createHorizontalGlue();
        } else {
        	glue = Box.createVerticalGlue();
        }
        return glue;
    }

    /**
     * Add a panel to the wizard's card panel. This also widens the wizard
     * buttons to fit the panel's button labels
     * @param panel the wizard panel to be added
     */
	public synchronized void addPanel(WizardPanel panel) {
        panel.setWizard(this);
        panel.setOpaque(backgroundOpaque);
		if (backgroundColor != null) {
			panel.setBackground(backgroundColor);
		}

        cardPanel.add(panel, panel.getName());
        checkButtonSizes(panel);
		panels.add(panel);
		log.write("added " + panel.getName() + " as index: " + String.valueOf(panels.size()-1));
	}

    public void startWizard() {
        logPanelNames();
        showPanel(panelIndex);
    }

    /**
     * A null name starts at panelIndex, just like startWizard().
     */
    public void startWizard(String panelName) {
        logPanelNames();
        if (panelName == null) {
        	showPanel(panelIndex);
        } else {
            showPanel(panelName);
        }
    }
    
    protected void logPanelNames() {
        ListIterator panelIterator = panels.listIterator();
        while(panelIterator.hasNext()) {
        	panelIterator.next();
        }
    }
	
	/**
	 * Returns false, and resets nothing, when no panel has that name.
	 */
	public synchronized boolean resetPanel(String panelName) {
    	boolean resetOk = false;
    	WizardPanel resettablePanel = getPanel(panelName);
    	if (resettablePanel != null) {
    		resettablePanel.reset();
    		resetOk = true;
    	}
		return resetOk;
    }

    /**
     * Make the panel matching the name visible in this wizard
     * @param panelName the name of the panel to be shown
     */
	public synchronized void showPanel(String panelName) {
		int panelIndex = getPanelIndex(panelName);
        if (panelIndex >= 0) {
        	showPanel(panelIndex);
        }
    }

    /**
     * Make the panel at this index visible in this wizard
     * @param panelIndex the index of the panel to be shown
     */
	public synchronized void showPanel(int panelIndex) {
		
		// Out-of-range and disabled targets are logged and ignored, so a name that is not found
		// (index -1) quietly does nothing.
		if (panelIndex < 0 || panelIndex >= panels.size()) {
			log.write("unable to show out of range panel " + panelIndex);
			return;
		}
		
		if (!isPanelIndexEnabled(panelIndex)) {
			log.write("unable to show disabled panel " + panelIndex);
			return;
		}
		
		log.write("starting to show " + getPanelID(panelIndex));
		
		setPanel(panelIndex, this.panelIndex);
	}

	/**
	 * Display the previous enabled panel in the wizard
	 */
	public synchronized void showPrevious() {
		int i = panelIndex - 1;
		while (i>=0 && !isPanelIndexEnabled(i)) {
			i--;
		}
		if (i >= 0) {
			showPanel(i);
		}
	}

	/**
	 * Display the next enabled panel in the wizard
	 */
	public synchronized void showNext() {
		
		// The wizard only moves on when the current panel reports isOk(). If no enabled panel
		// follows, Next finishes the wizard instead of showing another panel.
		if (getCurrentPanel().isOk()) {
			int i = panelIndex + 1;
			while (i<panels.size() && !isPanelIndexEnabled(i)) {
				i++;
			}
			
			if (i < panels.size()) {
				log.write("showNext (): about to show next panel");
				showPanel(i);
			} else {
				log.write("showNext (): finish");
				runFinish();
			}
		} else {
			log.write("cannot move to next panel because current panel is not ok");			
		}
	}
	
	/**
	 * Cancel this wizard
	 */
	public void cancel() {
		cancelled = true;
		cancelButton.setEnabled(false);
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		for (int i=0; i<panels.size(); i++) {
			WizardPanel panel = getPanel(i);
			panel.userCanceled();
		}
	}
	
	/**
	 * Abort this wizard
	 */
	public void abort() {
		aborted = true;
		cancel();
	}

	/**
	 * Called after the last panel when the wizard finishes.
	 * Subclasses do the wizard's actual work here
	 */
	public void finish() {
		// Subclass responsibility
	}

	/**
	 * Add a synchronous message listener to this object
	 */	
	public void addListener(MessageListener l) {
		log.write("added listener for " + l.getClass().getName());
		messenger.addListener(l);
	}
    
	/**
	 * Update button labels in current wizard
	 */
	public void updateButtons() {
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
		        String previousValue = panel.getPreviousButtonLabel();
		        if (previousValue == null) {
		        	previousValue = getDefaultPreviousButtonLabel();
		        }
		        previousButton.setText(previousValue);
		        log.write("previousButton: " + previousButton.getText());

		        previousValue = panel.getPreviousButtonIconName();
		        if (previousValue == null) {
		        	previousValue = getDefaultPreviousButtonIconName();
		        }
		        setIcon(previousButton, previousValue);
		        log.write("previousIcon: " + previousValue);

		        String nextValue = panel.getNextButtonLabel();
		        if (nextValue == null) {
		        	nextValue = getDefaultNextButtonLabel();
		        }
		        nextButton.setText(nextValue);
		        log.write("nextButton: " + nextButton.getText());

		        nextValue = panel.getNextButtonIconName();
		        if (nextValue == null) {
		        	nextValue = getDefaultNextButtonIconName();
		        }
		        setIcon(nextButton, nextValue);
		        log.write("nextIcon: " + nextValue);

		        String cancelValue = panel.getCancelButtonLabel();
		        if (cancelValue == null) {
		        	cancelValue = getDefaultCancelButtonLabel();
		        }
		        cancelButton.setText(cancelValue);
		        log.write("cancelButton: " + cancelButton.getText());
		        
		        cancelValue = panel.getCancelButtonIconName();
		        if (cancelValue == null) {
		        	cancelValue = getDefaultCancelButtonIconName();
		        }
		        setIcon(cancelButton, cancelValue);
		        log.write("cancelIcon: " + cancelValue);

		        // The first-panel case is tested first, so a wizard with only one enabled panel
		        // keeps the Next label and never switches to Finished, even though that panel is
		        // also the last.
		        if (isFirstPanel()) {
		            nextButton.setEnabled(panel.isNextButtonEnabled());
		            previousButton.setEnabled(false);
		            cancelButton.setEnabled(panel.isCancelButtonEnabled());
		        } else if (isLastPanel()) {
		        	nextButton.setText(getDefaultFinishedButtonLabel());
		        	setIcon(nextButton, getDefaultFinishedButtonIconName());
		            nextButton.setEnabled(panel.isNextButtonEnabled());
		            previousButton.setEnabled(panel.isPreviousButtonEnabled());
		            cancelButton.setEnabled(panel.isCancelButtonEnabled());
		        } else {
		            nextButton.setEnabled(panel.isNextButtonEnabled());
		            previousButton.setEnabled(panel.isPreviousButtonEnabled());
		            cancelButton.setEnabled(panel.isCancelButtonEnabled());
		        }

		        log.write("cancel button " + (panel.isCancelButtonEnabled() ? "" : "not ") + "enabled");			        
		        log.write("previous button " + (panel.isPreviousButtonEnabled() ? "" : "not ") + "enabled");			        
		        log.write("next button " + (panel.isNextButtonEnabled() ? "" : "not ") + "enabled");			        
		        
		        // A default button supplied by the panel wins. Otherwise Next is used if it is
		        // enabled, then Previous. If neither is enabled the value stays null, and the root
		        // pane is left with no default button.
		        JButton defaultButton = panel.wizardGetDefaultButton();
				if (defaultButton == null) {
		        	if (nextButton.isEnabled()) {
		        		defaultButton = nextButton;
		        		log.write("default button changed to " + defaultButton.getLabel());			        
		        	} else if (previousButton.isEnabled()) {
		        		defaultButton = previousButton;
		        		log.write("default button changed to " + defaultButton.getLabel());			        		
		        	}
		        }
		        setDefaultButton(defaultButton);			        
		        
    		}
        });
    }
    
    /**
     * Include or leave out the buttons in this wizard
     * @param buttonsEnabled true to include the buttons, or false for no buttons
     */
    public void setIncludeButtons(boolean buttonsEnabled) {
    	includeWizardButtons = buttonsEnabled;
    }
	
	// Show the named card and paint it right away
    
	protected void paintPanel(String name) {
		// This locks on the current String object held in lastCard, and that object changes at the
		// end of the block. Two calls can therefore hold different locks. The name check keeps a
		// show and repaint from being repeated for the card already showing.
		synchronized(lastCard) {
			if (!name.equals(lastCard)) {
		        ((CardLayout) cardPanel.getLayout()).show(cardPanel, name);
		        UiLayoutUtilities.paintNow(cardPanel);
				lastCard = name;
			}
		}
	}

    /**
     * Add action events to the buttons.
     */	
	private void addActionListeners() {
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

    /**
     * Set this panel's index to the desired value and launch its runnable wizard events
     * @param newPanelIndex the index of the desired panel
     * @param oldPanelIndex the index of the panel shown before
     */
	private synchronized void setPanel(final int newPanelIndex, int oldPanelIndex) {
		// Re-showing the current panel is ignored, except for the first show from startWizard(),
		// which must still run so that its panel gets prepared, painted and entered.
		if (newPanelIndex == panelIndex && started) {
			log.write("tried to set panel to current panel " + getPanelID(panelIndex));
			return;
		}
		
		log.write("setting panel to " + getPanelID(newPanelIndex));
		
		// Every switch but the first leaves the current panel first, and it does so before
		// panelIndex moves, so getCurrentPanel() still returns the outgoing panel.
		if (started) {
			// on the very first show no panel has been entered yet, so there is nothing to leave
			leavePanel(getCurrentPanel());
		}
		started = true;
		
		// Remembered before panelIndex changes, so it holds the index that was showing when the
		// switch was requested, not the one after it.
		mostRecentPanelIndex = oldPanelIndex;
			
    	panelIndex = newPanelIndex;
    	
    	// The runnable reads panelIndex when it runs, not when it is queued. If two switches are
    	// queued back to back, both runnables show the later index.
    	SwingRunner.invokeLater(new Runnable() {
    		public void run() {
    			log.write("switching to panel " + panelIndex);
    			// The panel field is only assigned here. updateButtons() reads it, so it must not
    			// be called before the first switch has run.
    			panel = getPanel(panelIndex);
    	        log.write("new panel is " + panel.getName());
    	        panel.prepareToEnter();
    	        paintPanel(panel.getName());
    	        updateButtons();
    	        
    			log.write("finished showing (but not activating) panel " + getPanelID(panelIndex));
	        
    			// Entering is queued after the leave that setPanel queued earlier, so on the event
    			// thread the old panel's leave() runs before the new panel's enter().
    			enterPanel(panel);
    		}
        });    
	}

	private synchronized String getPanelID(int index) {
		WizardPanel p = getPanel(index);
		return p.getName() + " (panel " + index + ")";
	}
	
	private void setDefaultButton(JButton button) {
		// getRootPane() returns null until this wizard is inside a root pane, so updateButtons()
		// can only run after the wizard has been added to a window.
		getRootPane().setDefaultButton(button);
		if (button == null) {
			log.write("no default button");
		} else {
			button.requestFocusInWindow();
			log.write("default button " + button.getLabel());
		}
	}
	
	private void setIcon(JButton button, String iconName) {
		if (showIcons) {
			button.setIcon(buttonsIcons.getIcon(iconName));
		}
	}

	/**
	 * Loading every icon once ahead of time means each button is sized with its icon already
	 * present.
	 */
	private void loadResources(WizardPanel p) {

		// preload icons so that buttons have good sizes
		
		buttonsIcons.getIcon(p.getPreviousButtonIconName());
        buttonsIcons.getIcon(p.getNextButtonIconName());
        buttonsIcons.getIcon(p.getCancelButtonIconName());
        buttonsIcons.getIcon(p.getDefaultPreviousButtonIconName());
        buttonsIcons.getIcon(p.getDefaultNextButtonIconName());
        buttonsIcons.getIcon(p.getDefaultCancelButtonIconName());
        buttonsIcons.getIcon(p.getDefaultInstallButtonIconName());
        buttonsIcons.getIcon(p.getDefaultFinishedButtonIconName());
	}

    /**
     * Widen the wizard buttons so they fit the longest labels of this panel
     * and the wizard defaults
     * @param p the wizard panel being tested
     */
	private void checkButtonSizes(WizardPanel p) {    	
        checkButtonLabel(previousButton, p.getPreviousButtonLabel());
        checkButtonLabel(nextButton, p.getNextButtonLabel());
        checkButtonLabel(cancelButton, p.getCancelButtonLabel());

	    checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
	    checkButtonLabel(nextButton, getDefaultNextButtonLabel());
	    checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());
	    checkButtonLabel(nextButton, getDefaultFinishedButtonLabel());
    }

    /**
     * The button keeps the longest text seen so far, compared by character count rather than pixel
     * width. This only ever widens the button, and a null label is skipped.
     */
    private void checkButtonLabel(JButton button, String buttonLabel) {
    	if (buttonLabel != null && buttonLabel.length() > button.getText().length()) {
       		button.setText(buttonLabel);
    	}
    }

	public void restoreWizardDefaults() {
        previousButton.setText(getDefaultPreviousButtonLabel());
        nextButton.setText(getDefaultNextButtonLabel());
        cancelButton.setText(getDefaultCancelButtonLabel());
    }

	/**
	 * finish() is queued on the event thread behind the leave and enter runnables that were
	 * already posted. The stack trace dump is written to the log for diagnosis only.
	 */
	private void runFinish() {
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			log.write("running finish, all other swing events should be done");
    			log.write("All active stack traces:\n" + ThreadManager.allStackTracesToString());
    	    	finish();
    		}
        });
	}

}
