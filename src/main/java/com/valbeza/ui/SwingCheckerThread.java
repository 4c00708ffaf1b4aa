package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/*
 *
 * This class helps detect Swing components that are updated from outside
 * the Event Dispatch Thread.  It installs a RepaintManager that logs a
 * stack trace for each repaint request, marking the ones made from the
 * wrong thread.
 * <p>
 * Checking is enabled when the log file exists.
 *
 */
public class SwingCheckerThread extends Thread
{

    // Names for the thread, log, and debug output below.
    public static String SwingCheckerThreadName    = "swingcheckerthread";
    public static String SwingCheckerThreadLogName = SwingCheckerThreadName;

    // Property name of the events fired when a dirty region is added
    public static String AddDirtyRegionProperty    = SwingCheckerThreadName + ": add dirty region";

    private static Log log;
    /**
     * Decided once at class load: checking is on only if the log file already exists.
     */
    private static boolean enabled;
    /**
     * While true, every repaint request logs a stack trace, including the ones correctly made on
     * the event dispatch thread.
     */
    private static boolean LogCorrectThread = true;

    // Static initialization
    //
    static
    {
	log = new  Log( SwingCheckerThreadLogName );
	enabled = log.logFileExists();
    }

    /**
     * Initialize this class for debugging.
     */
    public SwingCheckerThread()
    {
	// Installs the checker at construction, so the thread need not be started for checking to
	// work.
	startChecker();
    }

    /**
     * Initialize this class for debugging.
     */
    public SwingCheckerThread( Runnable runnable )
    {
	super( runnable );
	startChecker();
    }

    /**
     * Starts checking that Swing components are only updated from the
     * Event Dispatch Thread, if checking is enabled.
     */
    public static synchronized void startChecking()
    {
	if ( enabled )
	{
	    SwingCheckerThread checker = new SwingCheckerThread();
	    checker.startChecker();
	}
    }

    /**
     * Are we currently enabled
     */
    public static boolean isEnabled()
    {
	return enabled;
    }

    /**
     * Enable or disable logging from this class.
     */
    public static void setEnabled( boolean enable )
    {
	if ( enable )
	{
	    if ( !log.logFileExists() )
	    {
		// Starts logging only when no log file exists yet.
		log.startLogging();
	    }
	}
	else
	{
	    log.stopLogging();
	}
	// Affects only later startChecker calls. A Checker already installed keeps checking.
	enabled = enable;
    }

    /**
     * Returns a reference to the log instance controlling output
     * of SwingChecker to a local log file.
     */
    public static Log getLog()
    {
	return log;
    }

    /**
     * Installs the checking repaint manager, if checking is enabled.
     */
    protected synchronized void startChecker()
    {
	if ( enabled )
	{
	    Checker checker = new Checker();
	    // Replaces the RepaintManager used for repaints, so every Swing component's requests pass
	    // through the checker.
	    RepaintManager.setCurrentManager( checker );
	}
    }


    /**
     * RepaintManager that checks the calling thread of each repaint request.
     */
    protected class Checker extends RepaintManager
    {
	private PropertyChangeSupport propertyChanger;
	private int tabCount;

	{
	    tabCount	     = 0;
	}

	public Checker()
	{
	    // Set up class so we can tell what event is getting sent 
	    //
	    propertyChanger = new PropertyChangeSupport( this );
	}

	/** Called internally by Swing to add a component. */
	public synchronized void addInvalidComponent( JComponent c )
	{
	    // Checked before delegating, so the trace shows the thread that made the request.
	    checkThread( c );
	    super.addInvalidComponent( c );
	}

	/** Called internally by Swing to add dirty regions to a component. */
	public synchronized void addDirtyRegion ( JComponent c, int x, int y, int w, int h )
	{
	    checkThread( c );

	    // Property change listeners will only be for logging, so we can
	    // fire the event before handling it.
	    //
	    PropertyChangeEvent pce = new PropertyChangeEvent( c, AddDirtyRegionProperty, null, new Rectangle( x, y, w, h ) );
	    // Listeners see each region before Swing queues it. The event's new value is the dirty
	    // rectangle.
	    propertyChanger.firePropertyChange( pce );
	    super.addDirtyRegion( c, x, y, w, h );
	}

	/** Lets the calling code monitor the dirty region events. */
	public void addListener( PropertyChangeListener pcl )
	{
	    propertyChanger.addPropertyChangeListener( pcl );
	}

	private void checkThread( JComponent c )
	{
	    if ( SwingUtilities.isEventDispatchThread() )
	    {
		if ( LogCorrectThread )
		{
		    logStackTrace( "Called correctly in EDT. This is informational only. NOT AN ERROR." );
		}
	    }
	    else
	    {
		logStackTrace( "Must be called from Swing/AWT Event Dispatch Thread" );
	    }
	}

	private String getStacktraceAsString( Throwable e )
	{
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    PrintStream p = new PrintStream( out );
	    e.printStackTrace( p );
	    p.flush();
	    return out.toString();
	}

    	private void dumpComponentTree(Component comp)
	{
	    log.write( "----------Component Tree" );
	    resetTabCount();
	    for( Component c = comp ; c != null ; c = c.getParent() )
	    {
		log.write( getTabIndent() + c ) ;
		log.write( getTabIndent() + "Showing:" + c.isShowing() + " Visible: " + c.isVisible() ) ;
        	incrementTabCount();
	    }
        }

	private void resetTabCount() { tabCount = 1 ; }
	private void incrementTabCount() { ++tabCount ; }

	/**
	 * Returns one tab for each level of the component tree dump.
	 */
	private String getTabIndent()
	{
	    StringBuffer buf = new StringBuffer();
	    for ( int i = 0 ; i < tabCount ; ++i )
	    {
		buf.append( "\t" );
	    }

	    return buf.toString();
	}

	void logStackTrace( String message )
	{
	    // Never thrown. It only captures the current stack for the log.
	    Exception e = new Exception( message );
	    String trace = getStacktraceAsString( e );
	    log.write( trace );
	}
    }
}
