package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * <p>ProgressPanel displays a standardized progress bar and a status label
 * below it.  All progress panels share one progress bar range, each panel
 * using its share of it.  Subclasses use the methods provided to customize
 * the progress shown.</p> 
 *
 */
public class ProgressPanel extends WizardPanel implements MessageListener
{
    // Log for the progress panels.
    //
    protected static final Log progressLog = new Log( "progress" );

    // Minimum and maximum values for all progress panels, so it looks like
    // one unified progress status
    //
    private static final int ProgressBarMinValue = 0;
    /**
     * All panels map their work into 0..1000 on one shared bar. Each panel gets 1000 /
     * totalProgressShares times its own shares.
     */
    private static final int ProgressBarMaxValue = 1000;

    // Time per tick in auto-update mode, in milliseconds.
    //
    private static final int TimePerTick = 50;

    // Type name and total shared number of progress panels 
    //
    private static List panelNames = new Vector();
    /**
     * These statics are shared by every ProgressPanel instance. That is how each panel hands the
     * bar on to the next.
     */
    private static Timer progressTimer = null;
    private static int totalProgressShares = 0;
    private static int usedProgressShares = 0;
    /**
     * The bar value left by the last panel to leave. The next panel starts its bar from it.
     */
    private static int savedProgressBarValue = 0;

    // The status text labels for the entire panel.
    //
    private static String upperStatusText = "";
    private static String lowerStatusText = "";
    private static String progressBarStatusText = "";
    
    // User interface components
    //
    protected JLabel progressBarLabel;      // short status rows
    protected AutoProgressBar progressBar;  // the progress bar

    // Whether the progress bar has been started by StartProgressBar() yet (see below)
    private boolean progressBarStarted = false;

    // Updates progress bar and move panel
    private ChangeListener progressBarListener = null;

    // Moves the progress bar along over the estimated time for the panel's work.
    //
    private Timer autoTimer = null;

    // Estimte of seconds needed to do work for the panel
    //
    private int panelSeconds = 0;

    // Nominal maximum value for the parts of the progress bar used by each panel
    //
    private int panelMaxValue = 0;

    // Nominal maximum offset above the minimum value for the parts of the progress bar
    // used by each panel
    //
    private int panelMaxOffset = 0;

    // The progress bar's value when the panel was prepared, restored on reset.
    //
    private int startedProgressBarValue = 0;

    /** Cumulative virtual percentage value used for the next progress bar update */
    private int virtualPercent = 0;

    /** Whether we've already called EnterPanel for this panel. */ 
    private boolean entered = false;

    /** Whether this panel has finished enough shares for the full progress bar to be displayed */
    private boolean maximized = false;

    // Other stuff
    //
    private JPanel progressPanel = null;
    private JPanel progressBarPanel = null;

    // Custom colors
    //
    private Color foregroundColor = Color.blue;
    private Color backgroundColor = new Color( 238, 238, 238 );  // light gray

    /** Constructor */
    public ProgressPanel( PropertyList dialogProperties )
    {
	super( dialogProperties );

	// Set up the panel.
        //
	setLayout( new BorderLayout() );
	setBorder( UiLayoutUtilities.getMarginBorder( UiLayoutUtilities.InitialDefaultMargin ) );

	// Build the progress part of the panel.
	//
        progressPanel = getProgressPanel();
	progressPanel.setName( "ProgressPanel" );
	add( progressPanel );

	// Record the panel's name, and save the number of progress bar shares.
        //
	panelNames.add( getName() );
	// Every construction adds to the total. A panel's index in panelNames decides whether it is
	// first, middle or last.
	totalProgressShares += getPanelProgressShares();
        log( "new status panel " + getName() );
        log( "cumlative progress shares: " + totalProgressShares );
    }

    /** Internal message listener to handle the 'enter' and 'leave' panel messages. */
    public void gotMessage( Object sender, Object message )
    {
        // Only messages the panel sends to itself are handled. "enter" and "leave" must match
        // exactly.
        if ( sender == this && message instanceof String )
        {
            String stringMessage = (String)message;
            if ( stringMessage.equals( "enter" ) )
            {
                enterPanel();
            }
            if ( stringMessage.equals( "leave" ) )
            {
                leavePanel();
            }
        }
    }

    /** Overrides the super() just enough to do our entering/leaving stuff. */
    public void showNextPanel()
    {
        log( "entering show next panel" );

        // Entering first computes panelMaxValue, which maximize and updateProgressBar below depend
        // on. A repeat call is ignored while still entered.
        enterPanel();
        log( "progressBarStarted: " + progressBarStarted );

        if ( isLastSharedPanel() )
        {
            log( "last shared panel" );
            stopAutoTimer();
            // Either the bar reporting full or this panel's own maximized flag counts as done.
            if ( progressBar.isMaximized() || maximized )
            {
                // The progress bar is already full, so move on after a
                // one-time timer.
                // 
                startProgressTimer();
            }
            else
            {
                // Wait for the progress bar to be maximized before moving on.
                //
                if ( progressBarListener == null )
                {
                    // One listener per visit. It waits for the bar to reach maximum, then starts
                    // the one-second timer that advances.
                    log( "adding last progress bar listener for " + getName() );
                    progressBarListener = new ProgressChangeListener();
                    progressBar.addChangeListener( progressBarListener );
                }

                // Make sure the progress bar is at its required maximum
                //
                maximize();
            }
        }
        else
        {
            // Update the progress bar for the correct max value for the panel.
            //
            updateProgressBar( ProgressBarMaxValue );

            // Move to the next panel
            //
            superShowNextPanel();
        }
    }

    /**
     * Puts the bar where the previous panel left it and records that value so reset can restore
     * it.
     */
    public synchronized void prepareToEnter()
    {
        log( "presetting progress bar: " + savedProgressBarValue );
        progressBar.setValueNow( savedProgressBarValue );
        startedProgressBarValue = savedProgressBarValue;
        updateLabelsNow();
    }

    /** Starts the progress bar going.  Subclasses can override this or simply handle it
     * their own way using their own timer mechanism. */
    public void startProgressBar()
    {
        if ( !this.progressBarStarted )
        {
            this.progressBarStarted = true;
            // Read once per start, so getEstimatedTime must already be valid when the panel is
            // entered.
            this.panelSeconds = getEstimatedTime();
            log( "estimated time: " + this.panelSeconds + " seconds" );
            progressBar.start();
        }
    }

    /** Stops the progress bar from moving.  */
    public void stopProgressBar()
    {
        this.progressBarStarted = false;
        progressBar.stop();
    }

    /** Pauses the progress bar.  Does nothing here; subclasses may override it. */
    public void pauseProgressBar()
    {
    }

    /** Increment the progress bar by one virtual percent of the panel's
     * share of the progress bar. */
    public void incrementProgressBar()
    {   
        // One virtual percent. 100 of them fill the panel's slice.
        incrementProgressBar( 1 );
    }

    /** Increment the progress bar by the virtual percents provided. */
    public void incrementProgressBar( int share )
    {
        // The share is the percentage of the progress bar used by the panel,
        // expressed in the virtual percent up to a 1000 max value.
        //
        virtualPercent += share;
        // The cap is 1000, far above the 100 that fills the slice. updateProgressBar clamps the
        // bar value itself.
        if ( virtualPercent > ProgressBarMaxValue )
        {
            virtualPercent = ProgressBarMaxValue;
        }
        updateProgressBar( virtualPercent );
    }

    /** Sets the progress bar to the virtual percent specified of the panel's share. */
    public void updateProgressBar( int percent )
    {
        // Remember the virtual percent for later calculations
        //
        virtualPercent = percent;

        // Increment the progress bar only if it hasn't already reached
        // the panel's maximum.
        //
        if ( progressBar.getValue() < this.panelMaxValue )
        {
            // Calculate the value within the panel's virtual range of progress bar values
            // and upate the progress bar.
            //
            double scaled   = this.panelMaxOffset * ( (double)percent / 100 );
            // Example: with 3 total shares, 1 used and 1 ours, the min is 333 and the offset 333.
            // Percent 50 gives scaled 166.5, so the value is 499.
            int    newValue = getPanelMinValue() + (int)scaled;
            // Percents above 100 would run past the slice, so the value stops at panelMaxValue.
            // Passing 1000 fills the slice.
            if ( newValue > this.panelMaxValue )
            {   
                newValue = this.panelMaxValue;
            }
            log( getName() + " changed progress bar" + " to percent: " + percent + "%" + "/scaled: " + (int)scaled + "/value: " + newValue );
            progressBar.setValue( newValue );
        }
        else
        {
            // The panel's part of the progress bar is done, so stop the auto-timer.
            //
            stopAutoTimer();
        }
    }

    /** Stops the auto timer and maximizes the progress bar. */
    public void maximize()
    {
        stopAutoTimer();
        progressBar.maximize();
        // Lets showNextPanel treat this panel as full even before the bar reports it.
        this.maximized = true;

        log( "maximizing progress bar for " + getName() );
    }

    public void updateProgressBarLabel( String newLabel )
    {
        // Null, blank or unchanged text is ignored, so the label is never cleared this way.
        if ( isNewStatusText( newLabel, progressBarStatusText ) )
        {
            log( "updating progressBarLabel: " + progressBarStatusText );
            log( "                     with: " + newLabel );
            progressBarStatusText = newLabel;
            updateLabelsNow();
        }
    }
    
    /**  Removes the panel from our list of panels so we don't wait for it before advancing
     * the progress bar.
     */
    public void setEnabledNamedPanel( String panelName, boolean isEnabled )
    {
        // Disable the panel in the main WizardPanel super class
        //
        super.setEnabledNamedPanel( panelName, isEnabled );

        // Stop looking for the progress panel when figuring out how
        // much work we need to do
        //
        panelNames.remove( panelName );
    }

    /** Overridden to customize the cancel button for each progress panel. */
    public boolean isCancelButtonEnabled()
    {
        // Progress panels keep Cancel, Next and Previous disabled unless a subclass overrides
        // these.
        return false;
    }

    /** Overridden to customize the next button for each progress panel. */
    public boolean isNextButtonEnabled()
    {
        return false;
    }

    /** Overridden to customize the previous button for each progress panel. */
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    /** Returns 1.  Subclasses override this if their work is heavier or lighter than
     * the default 1. */
    public int getPanelProgressShares()
    {
        // Relative weight. With 3 total shares, a panel returning 2 gets 1000 / 3 * 2 = 666 of the
        // bar.
        return 1;
    }

    /** Returns 0.  Subclasses override this with the estimated seconds of their work
     * so the progress bar can be auto-timed.
     */ 
    public int getEstimatedTime()
    {
        // Zero means no auto timer, since enterPanel starts it only for a positive estimate.
        return 0;
    }

    /** Turns on and off animation of the bar. */
    public void setIndeterminate( boolean animating )
    {
        progressBar.setIndeterminate( animating );
    }  

    /** Resets the time and values tracking info, and restores our progress
     * shares.
     */
    public void reset()
    {
        // Stop everything from last time on the panel, before we forget
        // what those listeners and timers are that we're stopping.
        //
        stopTimerAndListeners();

        // Stop the progress bar
        //
        stopProgressBar();

        // Clear marker for whether we're entered in the progress bar
        //
        this.entered = false;

        this.progressBarStarted = false;
        this.panelSeconds = 0;
        this.virtualPercent = 0;

        // Move the saved progress bar value back to where this panel started.
        //
        savedProgressBarValue = this.startedProgressBarValue;

        // Subtract our own progress shares from the used shares.
        //
        usedProgressShares -=  getPanelProgressShares();
        // Clamped so a reset without a matching leave cannot push the shared count below zero.
        if ( usedProgressShares < 0 )
        {
            usedProgressShares = 0;
        }

        log( "reset panel" );
    }

    /** Sets the background color for the entire panel. */
    public void setBackgroundColor( Color backgroundColor )
    {
        // Save the background color for the entire panel
        //
        this.backgroundColor = backgroundColor;
        // A null color is stored but neither applied nor logged.
        if ( this.backgroundColor != null )
        {
            log( "set background color: " + this.backgroundColor.toString() );

            // Set the progress bar to the same color.
            //
            if ( progressBar != null )
            {
                progressBar.setBackground( this.backgroundColor );
                log( "set progress bar background color" );
            }
        }
    }

    /** Sets the foreground color for the entire panel. */
    public void setForegroundColor( Color foregroundColor )
    {
        // Save the foreground color for the entire panel
        //
        this.foregroundColor = foregroundColor;
        if ( this.foregroundColor != null )
        {
            log( "set foreground color: " + this.foregroundColor.toString() );

            // Set the progress bar to the same color.
            //
            if ( progressBar != null )
            {
                progressBar.setForeground( this.foregroundColor );
                log( "set progress bar foreground color" );
            }
        }
    }

    /** Returns the progress panel holding the progress bar's panel between
     * vertical spaces.  This panel is constructed only as part of the
     * entire status panel's constructor.
     */
    protected JPanel getProgressPanel()
    {
	// Set up the layout for the panel.
	//
	JPanel progressPanel = new JPanel();
        GridBagControl gc = new GridBagControl( progressPanel );

	// Select a small gap for spacing.
	//
	gc.addVerticalSpace();

	// Add the progress bar panel.
	//
        this.progressBarPanel = getProgressBarPanel();
	this.progressBarPanel.setName( "ProgressBar" );
        gc.add( GridBagControl.fillHorizontalConstraints( GridBagControl.getDefaultConstraints() ), this.progressBarPanel );
        gc.endRow();
	
        // Add a space to put a gap between the layers.
	//
	gc.addVerticalSpace();



	return progressPanel;
    }

    /** Build the progress bar panel part of the progress panel. */
    protected JPanel getProgressBarPanel()
    {
	// Build the row of components and separators.
	//
	JPanel progressBarPanel = new JPanel();
        GridBagControl gc = new GridBagControl( progressBarPanel );
        GridBagConstraints c = GridBagControl.fillHorizontalConstraints( GridBagControl.getDefaultConstraints() );

	// progress bar
	//
	this.progressBar = new AutoProgressBar();
        this.progressBar.setName( getName() ); 
        this.progressBar.setMinimum( ProgressBarMinValue );
        this.progressBar.setMaximum( ProgressBarMaxValue );
        // Starts at the value the previous panel saved, so the bar looks continuous across panels.
        this.progressBar.setValueNow( savedProgressBarValue );
        this.progressBar.setForeground( this.foregroundColor );
        this.progressBar.setBackground( this.backgroundColor );
        gc.add( c, this.progressBar );
        gc.endRow();
	
        // Forty spaces reserve room for the label before any status text arrives.
        this.progressBarLabel = new JLabel( "                                        " );
        Fonts.setFont( this.progressBarLabel, Fonts.Small );
        gc.add( c, this.progressBarLabel );
        gc.endRow();

	return progressBarPanel;
    }


    /** Writes the message to the log file. */
    private static void log( String message )
    {
        progressLog.write( message );
    }

    /** Called when the panel is entered so the panel can work out its part
     * of the shared progress bar.
     */
    private void enterPanel()
    {
        // Only enter once until the panel is left again.
        //
        if ( !this.entered )
        {
            log( "entering panel " + getName() );

            // Mark ourselves as entered so we don't get entered again.
            //
            this.entered = true;

            // Make sure the total shares are above 0 so we don't get a
            // divide-by-0 error.

            if ( totalProgressShares <= 0 )
            {
                totalProgressShares = 1;
            }

            // Start the progress bar and set up the labels.
            //
            startProgressBar();
            updateLabelsNow();

            log( "panel index of " + getName() + " is " + getProgressPanelIndex() );

            // Determine our share of the progress bar over the entire number
            // of shared panels.
            //
            log( "panel's progress bar share: " + getPanelProgressShares() );
            log( "usedProgressShares: " + usedProgressShares );
            log( "savedProgressBarValue: " + savedProgressBarValue );
            log( "panel min value: " + getPanelMinValue() );
            // Double math avoids truncating before the multiply. With 7 total shares and 3 ours
            // this gives 428, where int math gives 426.
            this.panelMaxOffset = (int)( (double)ProgressBarMaxValue / totalProgressShares * getPanelProgressShares() );
            log( "panel max offset =: " + this.panelMaxOffset );

            // Reset our virtual percents for the progress bar so we properly
            // increment it for our share of it.
            //
            this.virtualPercent = 0;

            // The last panel goes up to the full progress bar.
            //
            if ( isLastSharedPanel() )
            {
                // The last panel's slice runs to 1000, which makes up the rounding lost in earlier
                // slices.
                this.panelMaxValue = ProgressBarMaxValue ;
            }
            else 
            {
                // Example: with 3 shares and 2 used, 666 + 333 = 999.
                this.panelMaxValue = getPanelMinValue() + this.panelMaxOffset;
            }
            log( "panel max value: " + this.panelMaxValue );

            // Start the automated timer if we have an estimated time.
            //
            if ( this.panelSeconds > 0 )
            {
                startAutoTimer();
            }
        }
    }

    /** Called when we leave the panel. */
    private void leavePanel()
    {
        log( "leaving panel " + getName() );

        if ( this.entered )
        {
            // Count this panel's shares as used.
            //
            usedProgressShares += getPanelProgressShares();
            log( "used progress bar shares: " + usedProgressShares );
        }

        // Make sure leavePanel only ever internally adds the progress shares once
        //
        this.entered = false;

        // Stop the timers and listeners and the progress bar.
        //
        stopTimerAndListeners();
        stopProgressBar();

        // Save the progress bar's value for the next panel.
        //
        savedProgressBarValue = progressBar.getValue();
        log( "saving progress bar end value for " + getName() + ": " + savedProgressBarValue );
    }

    /** Starts the one-time timer */
    private void startProgressTimer()
    {
        // progressTimer is static and reset when a panel is left or reset, so the one-second advance
        // is scheduled at most once each time the last panel is shown.
        if ( progressTimer == null )
        {
            log( "waiting for progress bar to maximize" );
            int delay = AutoProgressBar.MillisecondsInSecond;
            progressTimer = new Timer();
            progressTimer.schedule( new ProgressTimer(), delay );
        }
    }

    /** Start the timer that updates the progress bar. */
    private void startAutoTimer()
    {
        if ( autoTimer == null )
        {
            log( "starting auto progress bar timer" );

            autoTimer = new Timer();
            // The first tick comes after 50 ms, then every 50 ms, on the Timer's own thread.
            autoTimer.schedule( new AutoTimer( panelSeconds ), TimePerTick, TimePerTick );
        }
    }

    /** Stops the timer that updates the progress bar. */
    private void stopAutoTimer()
    {
        if ( autoTimer != null )
        {
            log( "cancelling auto timer" );
            autoTimer.cancel();
            autoTimer = null;
        }
    }

    /** Stops any listeners and timers we're handling
     * before moving on to the next panel.
     */
    private void stopTimerAndListeners()
    {
        if ( progressBarListener != null )
        {
            log( "removing progress bar listener" );
            progressBar.removeChangeListener( progressBarListener );
            progressBarListener = null;
        }
        stopAutoTimer();
        if ( progressTimer != null )
        {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /** Stops our auto mechanisms and moves on to the
     * next panel.
     */
    private void superShowNextPanel()
    {
        stopTimerAndListeners();
        log( "showing next panel after " + getName() );
        super.showNextPanel();
    }

    /** Returns the minimum value for this progress panel's share of the entire
     * progress bar.
     */
    private int getPanelMinValue()
    {
        // Set the panel's share of the progress dialog to what
        // we've used up so far.
        //
        if ( totalProgressShares <= 0 )
        {
            totalProgressShares = 1;
        }
        // Integer math. With 3 total shares and 2 used, 1000 / 3 * 2 = 666.
        return ProgressBarMaxValue / totalProgressShares * usedProgressShares;
    }

    private boolean isFirstSharedPanel()
    {
	return getProgressPanelIndex() <= 0;
    }

    private boolean isLastSharedPanel()
    {
	// Removing a name through setEnabledNamedPanel can make an earlier panel the last. A name not
	// in the list (index -1) counts as last only when the list is empty.
	return getProgressPanelIndex() >= panelNames.size() - 1;
    }

    private int getProgressPanelIndex()
    {
	return panelNames.indexOf( getName() );
    }

    private boolean isNewStatusText( String newText, String curText )
    {
	return newText != null && newText.trim().length() > 0 && !newText.equals( curText );
    }

    /** Update the labels now. */
    private synchronized void  updateLabelsNow()
    {

	synchronized ( progressBarStatusText ) 
	{
	    if ( isNewStatusText( progressBarStatusText, progressBarLabel.getText() ) )
	    {
                log( "changing progressBarLabel from: " + this.progressBarLabel.getText() );
                log( "                            to: " + progressBarStatusText );
		UiLayoutUtilities.update( this.progressBarLabel, progressBarStatusText );
	    }
	}
    }

    /** Listens for progress bar changed events and moves on to the next panel
     * when this panel's part of the progress bar is done. */
    private class ProgressChangeListener implements ChangeListener
    {
	public void stateChanged( ChangeEvent event )
	{
	    AutoProgressBar bar = (AutoProgressBar)event.getSource();
	    // On the last panel the listener waits for the bar to fill. On other panels any change
	    // fills the slice and advances at once.
	    if ( isLastSharedPanel() )
	    {
		if ( bar.isMaximized() )
		{
		    // Keeps a stream of change events from scheduling more than one advance.
		    if ( progressTimer == null )
		    {
			log( "progress bar maximized" );

			startProgressTimer();
		    }
		}
	    }
	    else
	    {
                // Update the cumulative progress bar value if it hasn't
                // reached the panel's maximum yet.
                //
		int value = bar.getValue();
                if ( value < panelMaxValue )
                {
                    log( "progress bar value: " + value );
                    updateProgressBar( ProgressBarMaxValue );
                }

                // Stop our timer, listener, etc now that our panel has finished
                // contributing to the cumulative progress bar value.
                //
                superShowNextPanel();
	    }
	}
    }

    // One-time timer task that moves on to the next panel.
    //
    private class ProgressTimer extends TimerTask
    {
	public synchronized void run()
	{
            // Runs on the java.util.Timer thread, one second after being scheduled.
            superShowNextPanel();
	}
    }


    // The auto timer moves the progress bar smoothly through the panel's
    // share over the given number of seconds, typically provided by
    // getEstimatedTime.
    //
    private class AutoTimer extends TimerTask
    {
        // Values used in the timer code
        //
        int ticksPerPercent;
        int percentPerTick;
        int ticks;

        public AutoTimer( int secondsForPanel )
        {
            this.ticks = 0;

            debug( "secondsForPanel: " + secondsForPanel );
            debug( "timePerTick: " + TimePerTick);

            // The number of ticks is the number of ticks per second, times
            // the number of seconds in the panel.
            //
            double totalTicks = AutoProgressBar.MillisecondsInSecond / TimePerTick * secondsForPanel;

            debug( "total ticks: " + totalTicks );
            // The 100 virtual percents that fill the panel's slice are spread over the ticks.
            // 1000 / 50 = 20 ticks per second. 60 s gives 1200 ticks, above 100, so one percent
            // every 12 ticks. 2 s gives 40 ticks, so 2 percents per tick (100 / 40 truncates to 2).
            if ( totalTicks > 100 )
            {
                this.ticksPerPercent = (int)( totalTicks / 100 );
                debug( "ticks per percent %: " + this.ticksPerPercent );
                this.percentPerTick = 0;
            }
            else
            {
                this.percentPerTick = (int)( 100.0 / totalTicks );
                debug( "percent per tick %: " + this.percentPerTick );
                this.ticksPerPercent = 0;
            }
        }

        public synchronized void run()
        {
            // Count the number of ticks
            //
            this.ticks++;
            debug( "ticks : " + this.ticks );

            // Either move several percents each tick, or one percent
            // every few ticks.
            //
            if ( this.percentPerTick > 0 )
            {
                // ticksPerPercent is at least 1 whenever percentPerTick is 0. The timer only
                // starts with positive seconds, so the modulo below never divides by zero.
                incrementProgressBar( this.percentPerTick );
            }
            else if ( ( this.ticks % this.ticksPerPercent ) == 0 )
            {
                incrementProgressBar();
            }
        }

	private void debug( String s ){ log( getName() + " auto timer " + s ); }
    }
}
