/*
 * Runs a cricket scores app that switches between a browser screen (state 0) and a match score
 * canvas (state 1), routes string commands to navigation, setup and match loading, and runs a
 * background loop. The worker field is also the loop's stop flag: pauseApp and shutdown set it to
 * null and call notify so run exits promptly. The cache loader is opened and pruned in the
 * constructor, then pruned and closed in shutdown. The first startApp shows a splash screen
 * instead of starting the loop.
 */
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CricketCast extends MIDlet implements Runnable
{
    /**
     * -1 until a screen is chosen, then 0 for the browser or 1 for the match canvas; switchScreen
     * does nothing when asked for the current value.
     */
    private int screenState;
    /**
     * Counts 250 ms loop passes, so every fourth pass (about once a second) drives the countdown
     * and the browser's pending work.
     */
    private int tick;

    private boolean paused;

    private Thread worker;
    private MatchData matchData;
    private BrowserScreen browser;
    private MatchCanvas scoreView = new MatchCanvas();
    private Display display;

    /**
     * Set by the constructor, so getInstance returns null before the MIDlet is constructed.
     */
    private static CricketCast instance;

    public CricketCast()
    {
        
        matchData = new MatchData(scoreView);
        screenState = -1;
        display = Display.getDisplay(this);
        browser = new BrowserScreen(display);
        
        instance = this;
        
        HttpCacheLoader loader = HttpCacheLoader.getInstance();
        if (getAppProperty("token") != null) loader.setToken(getAppProperty("token"));
        
        
        // Loading comes before purging so that expired entries from earlier runs are dropped at
        // startup.
        loader.loadCache();
        loader.purgeExpired();
    }
    
    public static CricketCast getInstance()
    {
        return instance;
    }

    public void destroyApp(boolean unconditional)
    {
        shutdown();
    }
    
    public void shutdown()
    {
        // Clearing worker makes run's while test fail, and notify wakes its wait(250) so the loop
        // ends without waiting out the timeout.
        worker = null;
        synchronized ( this )
        {
            notify();
        }
        HttpCacheLoader.getInstance().purgeExpired();
        HttpCacheLoader.getInstance().closeCache();
    }

    public void startApp()
    {
        paused = false;
        
        // A resume after pauseApp restores the last screen and starts a new worker, because
        // pausing ended the old loop.
        if ( screenState < 0 )
        {
            SplashCanvas splash = new SplashCanvas();
            display.setCurrent(splash);
            new Thread(splash).start();
        }
        else
        {
            switchScreen(screenState);
            
            worker = new Thread(this);
            worker.start();
        }
    }

    public void pauseApp()
    {
        paused = true;
        
        worker = null;
        synchronized ( this )
        {
            notify();
        }
    }

    public void handleCommand(String command)
    {
        // Commands are matched by prefix in this order, and the first match wins; unmatched
        // commands are ignored.
        if ( command.startsWith("app:exit") )
        {
            destroyApp(true);
            notifyDestroyed();
        }
        else if ( command.startsWith("app:settings") )
        {
            browser.load( "http://scores.example/cricket/ci/m/setup", null, false );
        }
        else if ( command.startsWith("app:start") )
        {
            switchScreen(0);
            worker = new Thread( this );
            worker.start();
        }
        else if ( command.startsWith("app:setup") )
        {
            // The tzoffset parameter defaults to "0" and is kept both in memory and as a persisted
            // setting.
            HttpCacheLoader.getInstance().timezone = browser.getParam("tzoffset", "0").toString();
            HttpCacheLoader.writeSetting( "timezone", HttpCacheLoader.getInstance().timezone );
            
            switchScreen(0);
            browser.navigateTo("http://scores.example/cricket/ci/m/home");
        }
        else if ( command.startsWith("ext:") )
        {
            // Drops the four-character prefix and runs the rest on the UI thread through
            // callSerially.
            display.callSerially(new ExternalCall(this, command.substring(4)));
        }
        else if ( command.startsWith("http:") || command.startsWith("res:") )
        {
            switchScreen(0);
            browser.navigateTo(command);
        }
        else if ( command.startsWith("browser:home") )
        {
            switchScreen(0);
            browser.goHome();
        }
        else if ( command.startsWith("browser:back") )
        {
            switchScreen(0);
            browser.goBack();
        }
        else if ( command.startsWith("browser:refresh") )
        {
            switchScreen(0);
            browser.reload();
        }
        else if ( command.startsWith("score:") )
        {
            try
            {
                // For example, "score:42" gives id 42. A non-numeric id throws, the catch swallows
                // it, and the screen stays unchanged.
                int id = Integer.parseInt( command.substring(6) );
                browser.load( "http://scores.example/cricket/ci/m/scores?id=" + id, null, false );
                switchScreen(0);
            }
            catch ( Exception ex )
            {
            }
        }
        else if ( command.startsWith("match:") )
        {
            try
            {
                String value = command.substring(6);
                if ( "refresh".equals(value) )
                {
                    switchScreen(1);
                    // Passing -1 reloads the match already held.
                    matchData.refresh(-1);
                }
                else
                {
                    int id = Integer.parseInt(value);
                    // The data is reset before switching so the canvas is not handed the previous
                    // match. The id is then compared again after the reset, and refresh runs only
                    // if it still differs.
                    if ( id != matchData.getMatchId() )
                    {
                        matchData.reset();
                    }
                    switchScreen(1);
                    if ( id != matchData.getMatchId() )
                    {
                        matchData.refresh(id);
                    }
                }
            }
            catch ( Exception ex )
            {
            }
        }
    }

    private void switchScreen( int screen )
    {
        if ( screenState != screen )
        {
            screenState = screen;
            
            switch ( screenState )
            {
                case 0:
                    
                    display.setCurrent(browser);
                    
                    // With no stored timezone, the offset is built in seconds from the raw
                    // millisecond offset with an optional "+DST" suffix, and the setup page opens.
                    // For example, UTC+5:30 gives 19800000 / 1000 = "19800".
                    if ( HttpCacheLoader.readSetting("timezone", null) == null )
                    {
                        HttpCacheLoader.getInstance().timezone = "" + (TimeZone.getDefault().getRawOffset() / 1000) + (TimeZone.getDefault().useDaylightTime() ? "+DST" : "");
                        
                        browser.navigateTo("http://scores.example/cricket/ci/m/setup");
                    }
                    else if ( worker == null && !browser.isBusy() )   // at start; commands that come back here load their own page
                    {
                        browser.navigateTo("http://scores.example/cricket/ci/m/home");
                    }
                    
                    // The canvas is reset every time the browser screen is entered.
                    scoreView.reset();
                    
                break;
                case 1:
                    
                    scoreView.setMatch(matchData);
                    display.setCurrent( scoreView );
                    
                break;
            }
        }
    }

    public void run()
    {
        while ( worker != null )
        {
            tick++;
            
            switch ( screenState )
            {
                case 0:
                    if ( (tick % 4) == 0 ) browser.tickPending();
                break;
                case 1:
                    if ( (tick % 4) == 0 )
                    {
                        // Once a live match's countdown reaches zero or below, the countdown is
                        // decremented again and the current match is reloaded. A positive
                        // countdown only counts down by one per second.
                        if ( matchData.live && matchData.countdown <= 0 )
                        {
                            matchData.countdown--;
                            matchData.refresh(-1);
                        }
                        else if ( matchData.countdown > 0 )
                        {
                            matchData.countdown--;
                        }
                    }
                    
                    // Canvas ticks run on every 250 ms pass, but only while the app is not paused.
                    if ( !paused ) scoreView.tick();
                break;
            }
            
            try
            {
                synchronized ( this )
                {
                    // Paces the loop at 250 ms; a notify from pauseApp or shutdown cuts the wait
                    // short, and interruptions are ignored.
                    wait(250);
                }
            }
            catch ( Exception ex )
            {
            }
        }
    }
}
