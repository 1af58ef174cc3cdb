// Stand-in for the phone's touch screen and keys under Robolectric: one command a line, the screen after each.
package com.velrilix.stub.device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The device's commands (see {@link #run}); tests can drive the app with them too:
 * {@code Console c = new Console(new Host()); c.start(); String screen = c.run("click btn_login");}
 */
public class Console {

    public static final String HELP = "commands: screen | type ID TEXT | click ID | item ID N | dialog TEXT | date Y M D"
            + " | time H M | pull ID | menu ID | back | location LAT LNG | network on|off | maptap LAT LNG | drag TITLE LAT LNG"
            + " | broadcast ACTION [KEY=VALUE...] | reply [FILE] | quit";

    public final Host host;
    public final Screen screen;

    public Console(Host host) {
        this.host = host;
        this.screen = new Screen(host);
    }

    /** Launches the app; returns the first screen. */
    public String start() {
        host.launch();
        return screen.print();
    }

    /** Runs one command line, lets the phone settle, returns the screen (or what went wrong first). */
    public String run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+");
        String msg;
        try {
            msg = exec(w[0], w, rest(line, 1), rest(line, 2));
        } catch (Throwable t) {
            msg = "error: " + trace(t);
        }
        try {
            host.settle();
            host.deliverPushes();
        } catch (Throwable t) {
            msg = (msg == null ? "" : msg + "\n") + "error while running: " + trace(t);
        }
        return (msg == null ? "" : msg + "\n") + screen.print();
    }

    private static String rest(String line, int words) {
        String s = line;
        for (int i = 0; i < words; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) return "";
            s = s.substring(sp).trim();
        }
        return s;
    }

    static String trace(Throwable t) {
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c != t) sb.append("\n  caused by ").append(c);
            int shown = 0;
            for (StackTraceElement e : c.getStackTrace()) {
                if (e.getClassName().startsWith("com.velrilix") || e.getClassName().startsWith("com.handmark")
                        || e.getClassName().startsWith("com.google.android.gms") || shown < 3) {
                    sb.append("\n    at ").append(e);
                    if (++shown == 10) break;
                }
            }
        }
        return sb.toString();
    }

    private String exec(String cmd, String[] w, String arg1, String arg2) throws Exception {
        switch (cmd) {
            case "screen":
            case "quit":
                return null;
            case "help":
                return HELP;
            case "location":
                host.setLocation(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                return null;
            case "network":
                if (w.length < 2 || !(w[1].equals("on") || w[1].equals("off"))) return "network on|off";
                host.setConnected(w[1].equals("on"));
                return null;
            case "broadcast": {
                String[] extras = new String[(w.length - 2) * 2];
                for (int i = 2; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    extras[(i - 2) * 2] = kv[0];
                    extras[(i - 2) * 2 + 1] = kv.length > 1 ? kv[1] : "";
                }
                host.broadcast(w[1], extras);
                return null;
            }
            case "reply":
                if (host.external().isEmpty()) return "no other app is waiting for an answer";
                host.reply(arg1.isEmpty() ? null : new File(arg1));
                return null;
            case "back":
                return back();
            default:
        }
        if (host.top() == null) return "the app is closed";
        if (!host.external().isEmpty()) return "another app is open: reply FILE or back";
        switch (cmd) {
            case "type": {
                View v = view(w[1]);
                if (!(v instanceof TextView)) return v == null ? noView(w[1]) : w[1] + " is not a text field";
                TextView t = (TextView) v;
                t.requestFocus();
                // setText replaces the whole text as one change, so text watchers see a single
                // edit here, where typing on a phone's keyboard inserts the characters one at a
                // time.
                t.setText(arg2);
                if (t instanceof EditText) ((EditText) t).setSelection(t.length());
                return null;
            }
            case "click": {
                View v = view(w[1]);
                if (v == null) return noView(w[1]);
                if (!v.isEnabled()) return w[1] + " is disabled";
                // performClick calls the click listener directly, with no touch events, so touch
                // listeners and pressed states that a real tap passes through are not involved.
                v.performClick();
                return null;
            }
            case "item":
                return item(w[1], Integer.parseInt(w[2]));
            case "dialog":
                return dialog(arg1);
            case "date": {
                Dialog d = screen.dialog();
                // The picker's positive button is pressed straight after the date is set, where on
                // a phone the user picks the date and then presses it.
                if (d instanceof DatePickerDialog) {
                    ((DatePickerDialog) d).updateDate(Integer.parseInt(w[1]), Integer.parseInt(w[2]) - 1, Integer.parseInt(w[3]));
                    ((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return null;
                }
                for (View v : Screen.views(screen.root(), new java.util.ArrayList<>())) {
                    if (v instanceof DatePicker) {
                        ((DatePicker) v).updateDate(Integer.parseInt(w[1]), Integer.parseInt(w[2]) - 1, Integer.parseInt(w[3]));
                        return null;
                    }
                }
                return "no date picker is showing";
            }
            case "time": {
                Dialog d = screen.dialog();
                if (d instanceof TimePickerDialog) {
                    ((TimePickerDialog) d).updateTime(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    ((TimePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return null;
                }
                for (View v : Screen.views(screen.root(), new java.util.ArrayList<>())) {
                    if (v instanceof TimePicker) {
                        ((TimePicker) v).setHour(Integer.parseInt(w[1]));
                        ((TimePicker) v).setMinute(Integer.parseInt(w[2]));
                        return null;
                    }
                }
                return "no time picker is showing";
            }
            case "pull": {
                View v = view(w[1]);
                if (!(v instanceof PullToRefreshBase)) return v == null ? noView(w[1]) : w[1] + " is not a pull-to-refresh list";
                return pull(v);
            }
            case "menu": {
                Activity a = host.top();
                if (screen.dialog() != null) return "a dialog is showing";
                Menu m = screen.menu(a);
                for (int i = 0; i < m.size(); i++) {
                    MenuItem it = m.getItem(i);
                    if (it.isVisible() && w[1].equals(Screen.name(a.getResources(), it.getItemId()))) {
                        if (!it.isEnabled()) return w[1] + " is disabled";
                        // The item is chosen through onMenuItemSelected without the options panel
                        // being opened, which a phone's user would have to do first.
                        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
                        return null;
                    }
                }
                return "no menu item " + w[1];
            }
            case "maptap": {
                List<GoogleMap> maps = Screen.maps(host.top());
                if (maps.isEmpty() || screen.dialog() != null) return "no map is showing";
                maps.get(0).performMapClick(new LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2])));
                return null;
            }
            case "drag": {
                List<GoogleMap> maps = Screen.maps(host.top());
                if (maps.isEmpty() || screen.dialog() != null) return "no map is showing";
                String title = String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length - 2));
                LatLng to = new LatLng(Double.parseDouble(w[w.length - 2]), Double.parseDouble(w[w.length - 1]));
                for (Marker m : maps.get(0).getMarkers()) {
                    if (title.equals(m.getTitle())) {
                        return maps.get(0).performMarkerDrag(m, to) ? null : "marker \"" + title + "\" cannot be dragged";
                    }
                }
                return "no marker \"" + title + "\"";
            }
            default:
                return "unknown command: " + cmd + "\n" + HELP;
        }
    }

    private View view(String id) {
        return screen.find(id);
    }

    private String noView(String id) {
        return "no view " + id + " on this screen" + (screen.dialog() != null ? " (a dialog is showing)" : "");
    }

    /** A finger swiping the list up to its first item, then pulling it down from its top edge and letting go. */
    private String pull(View v) {
        View list = ((PullToRefreshBase<?>) v).getRefreshableView();
        if (list instanceof AbsListView) ((AbsListView) list).setSelection(0);
        host.settle();
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = 5;
        // The pull is a fixed gesture of synthetic events 10 pixels and 10 ms apart, all timed
        // from one moment, unlike a finger's uneven movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 10; dy <= 600; dy += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + 600, 0));
        return ((PullToRefreshBase<?>) v).isRefreshing() ? null : "the list did not start refreshing";
    }

    private String back() {
        if (host.cancelExternal()) return null;
        if (host.top() == null) return "the app is closed";
        Dialog d = screen.dialog();
        if (d != null) {
            // The dialog's onBackPressed is called directly, not through a BACK key event, so a
            // key listener set on the dialog is not reached as it would be by the phone's back
            // key.
            d.onBackPressed();
            return null;
        }
        for (View v : Screen.views(screen.root(), new java.util.ArrayList<>())) {
            if (v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing()) {
                ((AutoCompleteTextView) v).dismissDropDown();
                return null;
            }
        }
        host.top().onBackPressed();
        return null;
    }

    private String item(String id, int n) throws ReflectiveOperationException {
        View v = view(id);
        if (v == null) return noView(id);
        if (v instanceof AutoCompleteTextView) {
            AutoCompleteTextView a = (AutoCompleteTextView) v;
            if (a.getAdapter() == null || n < 0 || n >= a.getAdapter().getCount()) return "no suggestion " + n;
            if (!a.isPopupShowing()) return "no suggestions are showing";
            Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
            f.setAccessible(true);
            ListView list = ((ListPopupWindow) f.get(a)).getListView();
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            if (row == null) row = a.getAdapter().getView(n, null, list);
            list.performItemClick(row, n, a.getAdapter().getItemId(n));
            return null;
        }
        if (v instanceof TabHost) {
            ((TabHost) v).setCurrentTab(n);
            return null;
        }
        AdapterView<?> list = Screen.adapterView(v);
        if (list == null) return id + " is not a list";
        if (n < 0 || n >= Screen.itemCount(list)) return id + " has no item " + n;
        int pos = n + Screen.headers(list);
        if (list instanceof AbsSpinner) {
            list.setSelection(pos);
            return null;
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(pos, null, list);
        ((AbsListView) list).performItemClick(row, pos, list.getAdapter().getItemId(pos));
        return null;
    }

    private String dialog(String text) {
        Dialog d = screen.dialog();
        if (d == null) return "no dialog is showing";
        List<View> views = Screen.views(d.getWindow().getDecorView(), new java.util.ArrayList<>());
        for (View v : views) {
            if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) {
                v.performClick();
                return null;
            }
        }
        for (View v : views) {
            AdapterView<?> list = Screen.adapterView(v);
            if (list == null || list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String item = Screen.itemText(list, i).replaceAll(" \\[[x ]\\]$", "");
                if (item.equalsIgnoreCase(text)) {
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    if (row == null) row = list.getAdapter().getView(i, null, list);
                    if (list instanceof AbsListView) ((AbsListView) list).performItemClick(row, i, list.getAdapter().getItemId(i));
                    return null;
                }
            }
        }
        return "no button or item \"" + text + "\" in the dialog";
    }
}
