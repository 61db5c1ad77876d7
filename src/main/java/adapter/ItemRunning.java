/*
 * Data record for a running entry: a preference name, display name, running flag, timer string and
 * long clock value, with getters and setters only.
 */
package adapter;

public class ItemRunning {

    private static final String TAG = "ItemRunning";

    private String
            PrefName,
            DisplayName,
            Timer;
    private boolean Running;
    /**
     * Stored as given; the class never reads or changes it apart from its accessors.
     */
    private long Clock;

    /**
     * Argument order is prefName, DisplayName, running, Timer, Clock; the flag comes before the
     * timer string.
     */
    public ItemRunning(String prefName, String DisplayName, boolean running, String Timer, long Clock){
        this.PrefName = prefName;
        this.DisplayName = DisplayName;
        this.Running = running;
        this.Timer = Timer;
        this.Clock = Clock;

    }
    public String getPrefName() {
        return PrefName;
    }

    public void setPrefName(String prefName) {
        PrefName = prefName;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public boolean isRunning() {
        return Running;
    }

    public void setRunning(boolean running) {
        Running = running;
    }

    public String getTimer() {
        return Timer;
    }

    public void setTimer(String timer) {
        Timer = timer;
    }

    public long getClock() {
        return Clock;
    }

    public void setClock(long clock) {
        Clock = clock;
    }

}
