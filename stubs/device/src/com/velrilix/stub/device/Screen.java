// Stand-in for the phone's screen under Robolectric: what is showing, as text, and finding views by id name.
package com.velrilix.stub.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reads the screen of a {@link Host}: the top activity or the dialog over it, each visible view with
 * its id name, class, text or hint, state and list items, the options menu, the map, toasts.
 */
public class Screen {

    private final Host host;
    private final Map<Activity, Menu> menus = new WeakHashMap<>();

    public Screen(Host host) {
        this.host = host;
    }

    // ---- what is showing ----

    /** The showing dialog of the top activity (the last shown), or null. */
    public Dialog dialog() {
        Activity top = host.top();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && activityOf(d.getContext()) == top) return d;
        }
        return null;
    }

    static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The root that takes touches: the dialog's window, else the activity's content. */
    public View root() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        Activity top = host.top();
        return top == null ? null : top.findViewById(android.R.id.content);
    }

    /** The visible view whose id name is name (e.g. btn_login, android:button1), or null. */
    public View find(String name) {
        View root = root();
        return root == null ? null : find(root, name);
    }

    private View find(View v, String name) {
        // Unlike View.findViewById, a view that is not visible is never matched, nor is anything
        // under it.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (name.equals(idName(v))) return v;
        // Children of a list or any other AdapterView are not searched, whereas findViewById walks
        // every child view of a ViewGroup.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** All visible views under v (v itself visible), depth first. */
    static List<View> views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), out);
        }
        return out;
    }

    static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || id == 0) return null;
        try {
            Resources r = v.getResources();
            String pkg = r.getResourcePackageName(id);
            String name = r.getResourceEntryName(id);
            return pkg.equals("android") ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The AdapterView an id names (for a pull-to-refresh list, the list inside). */
    static AdapterView<?> adapterView(View v) {
        if (v instanceof PullToRefreshBase) v = ((PullToRefreshBase<?>) v).getRefreshableView();
        return v instanceof AdapterView ? (AdapterView<?>) v : null;
    }

    /** The texts of adapter position n (the TextViews of its view, else toString()). */
    static String itemText(AdapterView<?> list, int n) {
        Adapter a = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        try {
            View item = a.getView(n, null, list);
            for (View v : views(item, new ArrayList<>())) {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    if (sb.length() > 0) sb.append(" | ");
                    sb.append(((TextView) v).getText());
                } else if (v instanceof ImageView && idName(v) != null) {
                    if (sb.length() > 0) sb.append(" | ");
                    sb.append(idName(v)).append(image((ImageView) v).trim());
                }
            }
            for (View v : views(item, new ArrayList<>())) {
                if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            }
        } catch (RuntimeException e) {
            sb.append("(view failed: ").append(e).append(")");
        }
        if (sb.length() == 0) sb.append(a.getItem(n));
        if (list instanceof AbsListView && ((AbsListView) list).getChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
            sb.append(((AbsListView) list).isItemChecked(n) ? " [x]" : " [ ]");
        }
        return sb.toString().replace('\n', ' ');
    }

    static int headers(AdapterView<?> list) {
        return list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
    }

    /** Data items of a list (without header and footer views). */
    static int itemCount(AdapterView<?> list) {
        Adapter a = list.getAdapter();
        if (a == null) return 0;
        int n = a.getCount();
        if (list instanceof ListView) n -= ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount();
        return n;
    }

    /** The activity's options menu as the menu key shows it (created once, prepared each time). */
    public Menu menu(Activity a) {
        Menu m = menus.get(a);
        if (m == null) {
            m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
            // The menu is built once per activity and kept, so a later invalidateOptionsMenu never
            // reaches onCreatePanelMenu again here, unlike an Activity, which rebuilds its options
            // menu then; only the prepare step below runs each time.
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
            menus.put(a, m);
        }
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    static String name(Resources r, int id) {
        try {
            return r.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    /** The map fragments of the activity (any depth). */
    public static List<GoogleMap> maps(Activity a) {
        List<GoogleMap> out = new ArrayList<>();
        if (a instanceof FragmentActivity) collectMaps(((FragmentActivity) a).getSupportFragmentManager(), out);
        return out;
    }

    private static void collectMaps(FragmentManager fm, List<GoogleMap> out) {
        if (fm.getFragments() == null) return;
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (f instanceof SupportMapFragment && f.isVisible()) out.add(((SupportMapFragment) f).getMap());
            if (f.isAdded()) collectMaps(f.getChildFragmentManager(), out);
        }
    }

    // ---- printing ----

    /** The screen as text; host events and toasts since the last print come first. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        List<String> events = host.takeEvents();
        if (!events.isEmpty()) sb.append("host: ").append(String.join("; ", events)).append('\n');
        for (String t : host.takeToasts()) sb.append("toast: ").append(t).append('\n');
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            sb.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        Activity top = host.top();
        if (top == null) {
            sb.append("== home screen (the app is closed)\n");
            return sb.toString();
        }
        List<PhoneApps.Request> ext = host.external();
        if (!ext.isEmpty()) {
            sb.append("== another app: ").append(ext.get(ext.size() - 1).app())
                    .append(" (reply FILE answers, back cancels)\n");
            return sb.toString();
        }
        sb.append("== ").append(top.getClass().getSimpleName());
        if (top.getTitle() != null) sb.append(" \"").append(top.getTitle()).append('"');
        Dialog d = dialog();
        if (d != null) {
            sb.append(" (behind a dialog)\n== dialog ").append(simpleName(d.getClass())).append('\n');
            printTree(d.getWindow().getDecorView(), 1, sb);
            return sb.toString();
        }
        sb.append('\n');
        printTree(top.findViewById(android.R.id.content), 1, sb);
        for (GoogleMap map : maps(top)) printMap(map, sb);
        Menu m = menu(top);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible()) items.append(' ').append(name(top.getResources(), it.getItemId()))
                    .append(" \"").append(it.getTitle()).append('"').append(it.isEnabled() ? "" : " (disabled)");
        }
        if (items.length() > 0) sb.append("  menu:").append(items).append('\n');
        return sb.toString();
    }

    static String simpleName(Class<?> c) {
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    private void printTree(View v, int depth, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        if (line != null) {
            sb.append("  ".repeat(depth)).append(line).append('\n');
            depth++;
        }
        AdapterView<?> list = adapterView(v);
        if (list != null && (v == list || v instanceof PullToRefreshBase)) {
            if (list.getAdapter() == null) return;
            int n = itemCount(list);
            for (int i = 0; i < n; i++) {
                sb.append("  ".repeat(depth)).append(i).append(": ").append(itemText(list, i + headers(list)));
                if (list.getSelectedItemPosition() == i && list instanceof android.widget.AbsSpinner) sb.append(" (selected)");
                sb.append('\n');
            }
            return;
        }
        if (v instanceof TabHost) {
            printTabs((TabHost) v, depth, sb);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTree(g.getChildAt(i), depth, sb);
        }
    }

    private static void printTabs(TabHost t, int depth, StringBuilder sb) {
        try {
            Object shadow = Shadow.extract(t);
            Field f = shadow.getClass().getDeclaredField("tabSpecs");
            f.setAccessible(true);
            List<?> specs = (List<?>) f.get(shadow);
            StringBuilder s = new StringBuilder("tabs:");
            for (int i = 0; i < specs.size(); i++) {
                String tag = ((TabHost.TabSpec) specs.get(i)).getTag();
                s.append(' ').append(i).append(' ').append(tag).append(tag.equals(t.getCurrentTabTag()) ? "*" : "");
            }
            sb.append("  ".repeat(depth)).append(s).append('\n');
        } catch (ReflectiveOperationException e) {
            sb.append("  ".repeat(depth)).append("tabs: current ").append(t.getCurrentTabTag()).append('\n');
        }
    }

    /** One line for a view worth showing (an id, or a text), else null. */
    static String describe(View v) {
        String id = idName(v);
        String text = null;
        StringBuilder extra = new StringBuilder();
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getText().length() > 0) text = tv.getText().toString();
            else if (tv.getHint() != null && tv.getHint().length() > 0) extra.append(" hint=\"").append(tv.getHint()).append('"');
            if (tv.getError() != null) extra.append(" error=\"").append(tv.getError()).append('"');
            if (v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing()) {
                AutoCompleteTextView a = (AutoCompleteTextView) v;
                extra.append(" suggestions:");
                for (int i = 0; i < a.getAdapter().getCount(); i++) extra.append(" ").append(i).append("=\"").append(a.getAdapter().getItem(i)).append('"');
            }
        }
        if (v instanceof CompoundButton) extra.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof ImageView && id != null) extra.append(image((ImageView) v));
        if (!v.isEnabled()) extra.append(" (disabled)");
        if (v instanceof PullToRefreshBase && ((PullToRefreshBase<?>) v).isRefreshing()) extra.append(" (refreshing)");
        if (id == null && text == null) return null;
        if (id != null && id.startsWith("android:") && text == null && extra.length() == 0
                && !(v instanceof AdapterView) && !(v instanceof TabHost)) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(id != null ? id : "-").append(' ').append(simpleName(v.getClass()));
        if (text != null) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
        sb.append(extra);
        return sb.toString();
    }

    static String image(ImageView v) {
        Drawable d = v.getDrawable();
        if (d == null) return " (no image)";
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            String res = drawableName(v, d);
            return res != null ? " (@drawable/" + res + ")" : " (picture " + ((BitmapDrawable) d).getBitmap().getWidth()
                    + "x" + ((BitmapDrawable) d).getBitmap().getHeight() + ")";
        }
        String res = drawableName(v, d);
        return res != null ? " (@drawable/" + res + ")" : " (" + simpleName(d.getClass()) + ")";
    }

    private static String drawableName(View v, Drawable d) {
        try {
            Object shadow = Shadow.extract(d);
            int id = (Integer) shadow.getClass().getMethod("getCreatedFromResId").invoke(shadow);
            return id > 0 ? v.getResources().getResourceEntryName(id) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static void printMap(GoogleMap map, StringBuilder sb) {
        CameraPosition c = map.getCameraPosition();
        sb.append("  map: camera ").append(ll(c.target)).append(" zoom ").append(c.zoom).append('\n');
        for (Marker m : map.getMarkers()) {
            sb.append("    marker \"").append(m.getTitle()).append("\" at ").append(ll(m.getPosition()))
                    .append(m.isDraggable() ? " draggable" : "").append(m.isInfoWindowShown() ? " (info shown)" : "").append('\n');
        }
        for (Polyline p : map.getPolylines()) {
            List<LatLng> pts = p.getPoints();
            sb.append("    polyline ").append(pts.size()).append(" points");
            if (!pts.isEmpty()) sb.append(" from ").append(ll(pts.get(0))).append(" to ").append(ll(pts.get(pts.size() - 1)));
            sb.append('\n');
        }
    }

    static String ll(LatLng p) {
        return p == null ? "-" : String.format(Locale.ROOT, "%.5f,%.5f", p.latitude, p.longitude);
    }
}
