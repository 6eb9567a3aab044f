/*
 * Shows a grid of colored squares, each with a name and a value, built and updated from text
 * commands that processCommands splits on '#' and routes to addSquare, updateSquare or
 * removeSquare. Each square's views, color and animations sit in parallel Vectors kept in creation
 * order, so one index from names reaches all of them. The application object's lists (squareNames,
 * squareInfo, squareCounts, squareTotals, squareMuted, squareTimetags) hold the data the grid is
 * rebuilt from. The cell width is set once after the first layout pass, then refreshLayout replays
 * the stored squares; later rebuilds go through setColumns. Tapping a square sends the touch point
 * and the device orientation from accelerometer and magnetometer readings to the server, and may
 * request that square's orders.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Registers itself with the application as squareActivity so other code can push commands into it,
 * and is its own touch listener so each cell's last touch coordinates are stored before that
 * cell's click handler reads them.
 */
public class SquareActivity extends Activity implements OnTouchListener {
    /**
     * Name of the square whose context menu was last opened, read from the TextView with id 1111;
     * onContextItemSelected uses it, so it only holds the right name between menu creation and
     * item selection.
     */
    public String selectedName;

    /**
     * Every base context passes through the application's wrapContext before the activity uses it,
     * so strings and resources this activity loads come from the wrapped context.
     */
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
    }

    /**
     * Created during construction on the main thread, so setRatingVisible can post view changes
     * from any thread.
     */
    public Handler handler = new Handler();
    public OsmandApplication app;
    public TableLayout table;
    /**
     * Pixel width given to each new cell; set by the layout listener in onCreate or by setColumns,
     * and it must be set before refreshLayout or addSquare run, since createSquare and
     * applyFontSize copy it into layout params.
     */
    public int squareWidth;
    /**
     * Counts squares added since the table was last emptied and is reset to zero there; row
     * placement uses cells.size(), not this count.
     */
    public int addedCount = 0;
    /**
     * Pixel height of a cell, recomputed from the font size on each createSquare call and reused
     * by createCornerDrawable for the corner bitmap size.
     */
    public int squareSize;
    /**
     * Row that receives further cells until it holds columns cells; set whenever addSquare starts
     * a new row.
     */
    public TableRow currentRow = null;
    /**
     * valueViews through cellWrappers, plus colors, fadeIns and fadeOuts, are parallel: entry i of
     * each belongs to the square names.get(i), and createSquare appends to all of them for every
     * new square.
     */
    public Vector<TextView> valueViews = new Vector<TextView>();
    public Vector<TextView> titleViews = new Vector<TextView>();
    public Vector<ImageView> soundIcons = new Vector<ImageView>();
    public Vector<ImageView> dispIcons = new Vector<ImageView>();
    public Vector<String> names = new Vector<String>();
    /**
     * Background hex per square without the '#', appended in createSquare and replaced on each
     * update.
     */
    public Vector<String> colors = new Vector<String>();
    /**
     * One fade-in and one fade-out Animation per square, loaded in createSquare and reused for
     * every blink of that square.
     */
    public Vector<Animation> fadeIns = new Vector<Animation>();
    public Vector<Animation> fadeOuts = new Vector<Animation>();
    public Vector<LinearLayout> cells = new Vector<LinearLayout>();
    public Vector<LinearLayout> cellWrappers = new Vector<LinearLayout>();
    /**
     * True between onPause and onResume; blinkSquare returns at once while it is set.
     */
    public boolean paused;
    /**
     * Guards the forced highlight in processCommands: a batch containing an add: part clears it
     * and applying the highlight sets it, so later batches of only updates do not re-apply the
     * highlight.
     */
    public boolean serverRequested = false;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    /**
     * Display rotation read in onResume; getOrientationJson uses it to choose the axis remapping.
     */
    public int rotation;
    /**
     * Squares per row; comes from preferences in onCreate or from setColumns, and is both the
     * divisor for the cell width and the modulus that decides when addSquare starts a row.
     */
    public int columns;
    /**
     * X and Y of the latest touch on any cell, replaced by onTouch; the click handler adds the
     * square name to it and sends it.
     */
    public JSONObject touchPosition = new JSONObject();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Everything below depends on the application object, so a null one is turned into an
            // exception and the rest of setup is skipped.
            app = (OsmandApplication) getApplication();
            if (app == null) {
                throw new NullPointerException();
            }
            setContentView(R.layout.square);
            // Registering here lets other components reach this activity through
            // app.squareActivity, and the click handler uses it as the owner of progress and
            // message dialogs.
            app.squareActivity = SquareActivity.this;
            table = (TableLayout) findViewById(R.id.TableLayout);

            // Системные настройки
            DisplayMetrics dm = new DisplayMetrics();
            // Full display size in pixels only decides which column preference is read below.
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;

            // Default sensors are taken once here; onResume registers sensorListener for both and
            // onStop unregisters it.
            sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // A display wider than tall reads count_square (default 5), otherwise count_square2
            // (default 3); a non-numeric stored value throws here and the outer catch logs it
            // before the layout listener is added.
            if (displayWidth > displayHeight) {
                columns = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("count_square", "5"));
            } else {
                columns = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("count_square2", "3"));
            }

            // The table has no measured width until its first layout, so computing the cell width
            // and the first fill of the grid wait for this callback; it removes itself after the
            // first run, so later layouts do not rebuild the grid.
            table.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int tableW = table.getMeasuredWidth();

                    // обработка количества колонок
                    int columns = SquareActivity.this.columns;
                    try {
                        SquareActivity.this.columns = columns;

                        // Ширина квадратика
                        int squareW = tableW / columns;
                        // Integer division: a 1080-pixel table with 3 columns gives 360-pixel
                        // squares, and any remainder is left unused.
                        SquareActivity.this.squareWidth = squareW;

                        // Replays the stored squares into the still empty table using the width
                        // just set.
                        refreshLayout();
                    } catch (Exception e) {
                        app.logError(e);
                    }

                    // Удаляем обсервер
                    table.getViewTreeObserver().removeOnGlobalLayoutListener (this);
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered only in onStop, so readings keep arriving while the
        // activity is paused but still visible.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        // A non-empty ocenite_clienta setting shows the rating button in place of the squares.
        boolean ratingVisible = !app.getSetting("ocenite_clienta").equals("");
        setRatingVisible(ratingVisible);
        setZonesText(app.zonesText);
        // Clearing paused lets blinkSquare animate again.
        paused = false;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        rotation = wm.getDefaultDisplay().getRotation();
    }

    /**
     * Sets every entry of app.squareMuted to the same value, saves it per name through
     * setSquareMuted and swaps the sound icon; it walks by index, so squareMuted, squareNames and
     * soundIcons must line up, and an index past the end of any of them stops the loop through the
     * logged exception.
     */
    public void setAllMuted(boolean mute) {
        try {
            int size = app.squareMuted.size();
            for (int i = 0; i < size; i++) {
                app.squareMuted.set(i, mute);
                app.setSquareMuted(app.squareNames.get(i), String.valueOf(mute));
                if (mute) {
                    soundIcons.get(i).setImageResource(R.drawable.no_sound);
                } else {
                    soundIcons.get(i).setImageResource(R.drawable.ugolt);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling lives in the application; returning false lets the framework continue its
        // normal menu processing.
        app.handleMenuItem(item);
        return false;
    }

    /**
     * Sends the stored rating value to the server when connected and shows a progress dialog on
     * the main activity; without a connection it shows an error message and nothing is sent.
     */
    public void onClickOceniteClienta(View view) {
        String oceniteClienta = app.getSetting("ocenite_clienta");
        if (app.isConnected()) {
            String text = app.getStr(R.string.expect_a_response_from_the_server);
            app.showProgress(text, app.mainActivity);
            app.sendCommand("05:ocenite_clienta=" + oceniteClienta);
        } else {
            String title = app.getStr(R.string.error);
            String body = app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
            app.showMessage(title, body, this);
        }
    }

    /**
     * Обработчик событий контекстного меню
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids must match those added in onCreateContextMenu: 101 queue request, 102 mute
        // toggle, 103 mute all, 104 unmute all, 105 opens CreateMostActivity; both methods name
        // 102 differently but use the same value.
        int id = item.getItemId();
        final int MUTE_YES = 102;
        final int MENU_MOST = 105;
        final int MENU_MUTE_ALL = 103;
        final int MENU_UNMUTE_ALL = 104;

        switch (id) {
            case MENU_MOST:
                openCreateMost();
                break;
            // Id 106 is consumed without any action, and still returns true.
            case 106:
                break;
            case 101:
                // Sends get_ochered with the name stored when the menu was opened.
                String command = "05:get_ochered=" + selectedName;
                app.sendCommand(command);
                break;
            case MUTE_YES:
                try {
                    // Toggles by the stored string: "true" becomes "false" and back, while any
                    // other stored value leaves both the setting and the icon unchanged.
                    String muteValue = app.getSquareMuted(selectedName);

                    if (muteValue.equals("true")) {
                        app.setSquareMuted(selectedName, "false");
                        // The local names index locates the icon; for a square not in the grid
                        // (index -1) only the stored setting changes.
                        int index = names.indexOf(selectedName);

                        if (index != -1) {
                            app.squareMuted.set(index, false);
                            soundIcons.get(index).setImageResource(R.drawable.ugolt);
                        }
                    } else if (muteValue.equals("false")) {
                        app.setSquareMuted(selectedName, "true");
                        int index = names.indexOf(selectedName);

                        if (index != -1) {
                            app.squareMuted.set(index, true);
                            soundIcons.get(index).setImageResource(R.drawable.no_sound);
                        }
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
                break;
            case MENU_MUTE_ALL:
                setAllMuted(true);
                break;
            case MENU_UNMUTE_ALL:
                setAllMuted(false);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Создание контекстного меню для квадратов
     *
     */
    public void onCreateContextMenu(final ContextMenu menu, final View v, ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Id 1111 is the name TextView created in createSquare; if v has none, the empty name
            // is used for the lookups below.
            TextView tv = (TextView) v.findViewById(1111);
            String text = "";

            if (tv != null) {
                text = tv.getText().toString();
            }

            selectedName = text;
            String title = "";
            String body = "";
            String data = "";
            final int MUTE_NO = 102;
            final int MENU_SHOW_QUEUE = 101;
            final int MENU_MOST = 105;
            final int MENU_MUTE_ALL = 103;
            final int MENU_UNMUTE_ALL = 104;

            // Three fixed square names get the queue item and one other fixed name gets the create
            // item; every square also gets the three mute items below.
            if (text.equals("Икея") || text.equals("Мега") || text.equals("ЮГавто")) {
                menu.add(0, MENU_SHOW_QUEUE, 0, app.getStr(R.string.menu_show_queue));
            } else if (text.equals("Мост")) {
                menu.add(0, MENU_MOST, 0, app.getStr(R.string.create_most));
            }

            // The toggle's label shows the opposite of the stored state: unmute when the square is
            // muted, mute otherwise.
            String muteStatus = app.getSquareMuted(text);

            if (muteStatus.equals("true")) {
                data = app.getStr(R.string.menu_unmute);
            } else data = app.getStr(R.string.menu_mute);

            title = app.getStr(R.string.menu_mute_all);
            body = app.getStr(R.string.menu_unmute_all);
            menu.add(0, MUTE_NO, 0, data);
            menu.add(0, MENU_MUTE_ALL, 0, title);
            menu.add(0, MENU_UNMUTE_ALL, 0, body);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Parses file as a size in sp, applies it to every title and value text, and resizes every
     * cell to squareWidth by a height derived from it. Sizes above 26 grow by twice the excess
     * before 42 is added: 30 gives 30 + 8 = 38 and a height of 80 sp converted to pixels, while 17
     * gives 59 sp. One params object is shared by all cells, and a non-numeric file throws before
     * any view changes.
     */
    public void applyFontSize(String file) {
        try {
            Resources r = getResources();
            int FONT_EXTRA_SPACE = 42;
            int FONT_PX = 26;
            int i = Integer.parseInt(file);

            if (i > FONT_PX) {
                i += (i - FONT_PX) * 2;
            }

            String.valueOf(i);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, i + FONT_EXTRA_SPACE, r.getDisplayMetrics());
            TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(4, 4, 4, 4);
            lp.width = squareWidth;
            lp.height = height;
            int q = titleViews.size();

            for (int j = 0; j < q; j++) {
                TextView tw = titleViews.get(j);
                tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(file));
                valueViews.get(j).setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(file));
                cells.get(j).setLayoutParams(lp);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /** The server's "zones:" text above the squares; an empty text hides it. */
    public void setZonesText(String text) {
        TextView zonesView = (TextView) findViewById(R.id.zonesTextView);
        zonesView.setText(text);
        zonesView.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
    }

    /**
     * Same rule as onResume: any non-empty text shows the rating button instead of the squares.
     */
    public void updateRatingVisibility(String text) {
        boolean ratingVisible = !text.equals("");
        setRatingVisible(ratingVisible);
    }

    /**
     * Posting through handler lets callers on any thread change visibility; the rating button and
     * the squares' scroll view are shown one at a time, and if the button is missing from the
     * layout neither changes.
     */
    public void setRatingVisible(final boolean visible) {
        try {
            handler.post(
                    new Runnable() {
                        public void run() {
                            try {
                                Button okBtn = (Button) findViewById(R.id.buttonOceniteClienta);
                                ScrollView squares = (ScrollView) findViewById(R.id.scrollSquareLayout);

                                if (okBtn != null) {
                                    if (visible) {
                                        okBtn.setVisibility(View.VISIBLE);
                                        squares.setVisibility(View.GONE);
                                    } else {
                                        okBtn.setVisibility(View.GONE);
                                        squares.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Unlike onCreate, measures the main activity's contentLayout and subtracts 10 pixels: 1080
     * pixels and 5 columns give 216 - 10 = 206. It does not clear the grid, so refreshLayout only
     * updates names already shown unless the table was emptied first, as removeSquare does; zero
     * columns throws and is logged.
     */
    public void setColumns(int columns) {
        try {
            LinearLayout layout = app.mainActivity.contentLayout;
            int tableW = layout.getMeasuredWidth();
            this.columns = columns;

            // Ширина квадратика
            int squareW = tableW / columns;
            this.squareWidth = squareW - 5 - 5;

            refreshLayout();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Alternates the square's own fade-out and fade-in, each end listener starting the other, so
     * the cell pulses until a timer fires 3300 ms later and, on the UI thread, cancels and resets
     * both and clears the cell's animation. The listeners go on the shared per-index Animation
     * objects, so a new blink on the same square replaces those of a running one.
     */
    public void blinkSquare(final LinearLayout layout, String layoutName, int index) {
        // No blinking while paused.
        if (paused) {
            return;
        }
        final Animation fadeIn = fadeIns.get(index);
        final Animation fadeOut = fadeOuts.get(index);
        AnimationListener fadeOutListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    layout.startAnimation(fadeIn);
                } catch (Exception e) {
                    app.logError(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        fadeIn.setAnimationListener
                (new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            layout.startAnimation(fadeOut);
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
        fadeOut.setAnimationListener(fadeOutListener);
        // Starting with fade-out makes the cell disappear first; the chain begun here runs until
        // the timer below stops it.
        layout.startAnimation(fadeOut); // Запуск анимации

        // Timer tasks run off the UI thread, so each view step is posted with runOnUiThread.
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                fadeIn.cancel();
                                fadeIn.reset();
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                fadeOut.cancel();
                                fadeOut.reset();
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                layout.clearAnimation();
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        };

        Timer timer = new Timer();
        // Fires 3300 ms after the start, whatever phase the pulse is in at that moment.
        timer.schedule(task, 3300);
    }

    /**
     * Empties the table and every view list, removes the square's entry at one index from four
     * application lists, which must therefore stay index-aligned, and then rebuilds the grid from
     * what remains through setColumns.
     */
    public final void removeSquare(String name) {
        try {
            final int info;
            addedCount = 0;
            table.removeAllViews();
            cells.clear();
            valueViews.clear();
            titleViews.clear();
            names.clear();
            cellWrappers.clear();
            soundIcons.clear();
            dispIcons.clear();
            table.invalidate();

            // Index in the application's list, not in the local names list, since the local lists
            // were just cleared.
            info = app.squareNames.indexOf(name);
            app.squareNames.remove(info);
            app.squareInfo.remove(info);
            app.squareCounts.remove(info);
            app.squareTotals.remove(info);
        } catch (Exception e) {
            app.logError(e);
        }

        // Called outside the try, so the grid is rebuilt even when the removal throws.
        setColumns(columns);
    }

    /**
     * boardInf is semicolon-separated: name, value, background hex, text hex, then an optional
     * info field at index 6 and a tag list at index 7. An unknown name is passed to addSquare
     * instead; a record with fewer than two fields throws and is logged.
     */
    public final void updateSquare(final String boardInf) {
        try {
            String[] squareInf = boardInf.split(";");
            String name = squareInf[0];
            String value = squareInf[1];
            String info = "";

            if (squareInf.length > 6) {
                info = squareInf[6];
            }

            if (app == null) {
                throw new NullPointerException();
            }

            // Only squares already in the grid are updated here, and they need fields 2 and 3, so
            // fewer than four fields throws and is logged.
            if (names.contains(name)) {
                String backgroundColor = squareInf[2];
                String textColor = squareInf[3];

                //Установка основных параметров
                if (backgroundColor.equals("")) {
                    // Empty colors fall back to a black background and white text.
                    backgroundColor = "000000";
                    app.getStr(R.string.not_specified_background_color_in_quadrate);
                }

                if (textColor.equals("")) {
                    textColor = "FFFFFF";
                    app.getStr(R.string.not_specified_text_color_in_quadrate);
                }

                // Same index into every parallel Vector, since createSquare appends to all of them
                // together.
                int index = names.indexOf(name); //Индекс обновляемого квадрата
                colors.set(index, backgroundColor);
                TextView textView = valueViews.get(index);
                String oldValue = textView.getText().toString();

                LinearLayout cell = cells.get(index);
                LinearLayout cellWrapper = cellWrappers.get(index);

                int textColorValue = parseColorSafe("#" + textColor);
                int backgroundColorValue = parseColorSafe("#" + backgroundColor);

                // The background changes on every update; text, icons and blinking below require
                // both an old and a new value that are non-empty.
                cell.setBackgroundColor(backgroundColorValue);

                try {
                    // Only the part before '/' is compared, as an integer: old "10/30" and new
                    // "12/30" compare 10 with 12. A non-numeric part throws before the text is set
                    // and is logged, so only the background changes.
                    if (oldValue.length() > 0 && value.length() > 0) {
                        String[] oldValues = oldValue.split("/");
                        oldValue = oldValues[0];
                        String[] newValues = value.split("/");
                        String newValue = newValues[0];
                        int oldIntValue = Integer.valueOf(oldValue);
                        int newIntValue = Integer.valueOf(newValue);

                        //Установка иконки треугольника
                        if (info.contains("disp")) {
                            // An info field containing "disp" gets a drawn corner triangle in the
                            // text color; otherwise the ugolt image is shown.
                            dispIcons.get(index).setImageDrawable(createCornerDrawable(backgroundColorValue, textColorValue));
                        } else {
                            dispIcons.get(index).setImageResource(R.drawable.ugolt);
                        }

                        //Установка иконки звука
                        if (app.squareMuted.get(index)) {
                            // The sound icon follows app.squareMuted at the same index.
                            soundIcons.get(index).setImageResource(R.drawable.no_sound);
                        } else soundIcons.get(index).setImageResource(R.drawable.ugolt);

                        // Получим список идентификаторов увеличившихся меток через запятую
                        if (squareInf.length > 7 &&
                                squareInf[7].replace("#", "").length() > 0) {
                            // With a non-empty tag list in field 7 ('#' removed), blinking depends
                            // on the tags, not on the value: the square blinks and its tags are
                            // recorded only if at least one tag is missing from its map in
                            // app.squareTimetags. If reading the map throws, isRecorded stays true
                            // and nothing blinks.
                            boolean isRecorded = true;
                            String addedRaionTimetags = squareInf[7].replace("#", "");

                            try {
                                HashMap<String, Long> map = app.squareTimetags.get(index);
                                String[] timetags = addedRaionTimetags.split(",");

                                // Проверим, записаны ли все метки в хранилище
                                for (int i = 0; i < timetags.length; i++) {
                                    if (!map.containsKey(timetags[i])) {
                                        isRecorded = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                app.logError(e);
                            }

                            if (!isRecorded) {
                                blinkSquare(cell, name, index);
                                recordTouchTimes(squareInf[7].replace("#", ""), index);
                            }
                        } else if (squareInf.length <= 7) {
                            if (newIntValue > oldIntValue) {
                                blinkSquare(cell, name, index);
                            }
                        }

                        colors.set(index, backgroundColor);
                        // Text and colors are set after the blink decision, because the comparison
                        // read the old value from this same view.
                        textView.setText(value);
                        textView.setTextColor(textColorValue);
                        titleViews.get(index).setTextColor(textColorValue);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                addSquare(boardInf);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Stamps each comma-separated tag with the current time in this square's map, so updateSquare
     * treats it as seen; a tag already present is removed through the entry iterator and put again
     * with the new time. Empty input does nothing.
     */
    public final void recordTouchTimes(String timetags, int index) {
        try {
            if (!timetags.equals("")) {
                HashMap<String, Long> map = app.squareTimetags.get(index);

                String[] times = timetags.split(",");

                for (int i = 0; i < times.length; i++) {
                    if (!map.containsKey(times[i])) {
                        map.put(times[i], System.currentTimeMillis());
                    } else {
                        Set set = map.entrySet();
                        Iterator it = set.iterator();

                        while (it.hasNext()) {
                            Map.Entry me = (Map.Entry) it.next();

                            if (me.getKey().equals(times[i])) {
                                it.remove();
                            }
                        }

                        map.put(times[i], System.currentTimeMillis());
                    }
                }

                app.squareTimetags.add(map);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Appends a new cell or hands a known name to updateSquare. cells.size() decides the row: with
     * 3 columns, a new TableRow starts at 0, 3, 6 cells and becomes currentRow, and any other
     * count joins currentRow.
     */
    public final void addSquare(String content) {
        try {
            String[] fields = content.split(";");
            String name = fields[0];

            if (!names.contains(name)) {
                if (app == null) {
                    throw new NullPointerException();
                }

                int cellCount = cells.size();

                // Zero columns makes this modulus throw; the exception is logged and nothing is
                // added.
                if (cellCount % columns == 0) {
                    TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    rowParams.gravity = Gravity.CENTER_HORIZONTAL;
                    TableRow tableRow = new TableRow(this);
                    tableRow.setLayoutParams(rowParams);
                    LinearLayout cell = createSquare(fields);
                    tableRow.addView(cell);
                    table.addView(tableRow);
                    currentRow = tableRow;
                } else if (currentRow != null) {
                    LinearLayout cell = createSquare(fields);
                    currentRow.addView(cell);
                }

                table.invalidate();
                addedCount++;
            } else {
                updateSquare(content);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Synchronized, so commands from different threads are applied one at a time. A message
     * without '#' is one add:, upd: or del: command; a message with '#' is a batch of add: and
     * upd: parts, where del: and unprefixed parts are ignored.
     */
    public synchronized void processCommands(String message) {
        try {
            long startTime = System.currentTimeMillis();
            String messageText = message;
            String[] param = messageText.split("#");
            int paramCount = param.length;

            if (param.length == 1) {
                if (app == null) {
                    throw new NullPointerException();
                }

                if (messageText.startsWith("add:")) {
                    // replaceFirst strips only the leading prefix; its argument is a regular
                    // expression, which these plain prefixes match literally.
                    String newValue = messageText.replaceFirst("add:", "");
                    addSquare(newValue);
                } else if (messageText.startsWith("upd:")) {
                    String updateInf = messageText.replaceFirst("upd:", "");
                    updateSquare(updateInf);
                } else if (messageText.startsWith("del:")) {
                    String deleteInf = messageText.replaceFirst("del:", "");
                    removeSquare(deleteInf);
                }
            } else {
                if (app == null) {
                    throw new NullPointerException();
                }

                // Parts run in order, so "add:A;1/2;FF0000;FFFFFF#upd:B;3;000000;FFFFFF" adds A
                // and then updates B.
                for (int i = 0; i < paramCount; i++) {
                    if (param[i].startsWith("add:")) {
                        param[i] = param[i].replaceFirst("add:", "");
                        addSquare(param[i]);
                        // An add in the batch allows the forced highlight again.
                        serverRequested = false;
                    } else if (param[i].startsWith("upd:")) {
                        param[i] = param[i].replaceFirst("upd:", "");
                        updateSquare(param[i]);
                    }
                }

                // Принудительно подсвечиваем квадрат
                if (app.highlightedSquare.length() > 0 && !serverRequested) {
                    // Applied once after a batch when app.highlightedSquare is set;
                    // serverRequested then blocks it until another batch contains an add.
                    highlightSquare(app.highlightedSquare);
                    serverRequested = true;
                }
            }

            long duration = System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Paints every wrapper black, then gives the named square's wrapper the bordersquare
     * background; an empty name or one not in the grid changes nothing.
     */
    public void highlightSquare(String layoutName) {
        try {
            if (layoutName.length() > 0 && names.contains(layoutName)) {
                // Стираем выделение у всех квадратов
                try {
                    for (int i = 0; i < cellWrappers.size(); i++) {
                        LinearLayout layout = cellWrappers.get(i);
                        layout.setBackgroundColor(parseColorSafe("#000000"));
                    }
                } catch (Exception e) {
                    app.logError(e);
                }

                // Выделяем нужный квадрат
                int layoutIndex = names.indexOf(layoutName);

                if (layoutIndex != -1) {
                    cellWrappers.get(layoutIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.bordersquare));
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * With calc_dist_for_square set to "1", sends getordersrm: with a JSON object holding the
     * square under raion plus latitude and longitude of the last known location when there is one;
     * otherwise sends the plain name with getorders:. Exceptions are printed, not logged through
     * the application.
     */
    public final void requestOrders(String squareName) {
        try {
            if (app.getSetting("calc_dist_for_square").equals("1")) {
                JSONObject square = new JSONObject();
                square.put("raion", squareName);

                Location location = app.locationTracker.getLastLocation();

                if (location != null) {
                    square.put("latitude", location.getLatitude());
                    square.put("longitude", location.getLongitude());
                }

                app.sendCommand("getordersrm:" + square.toString());
            } else {
                app.sendCommand("getorders:" + squareName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a '#'-prefixed hex string as Color.parseColor takes it; a rejected value is logged
     * and yields 0, a fully transparent color.
     */
    public final int parseColorSafe(String hexValue) {
        int color = 0;

        try {
            color = Color.parseColor(hexValue);
        } catch (Exception e) {
            String error = app.getStr(R.string.error);
            app.log(error + " parseColor color=" + hexValue);
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Builds one square: the returned wrapper holds the cell, the cell holds a RelativeLayout with
     * the sound icon at bottom left, the disp icon at bottom right and a centered name and value
     * column on top. It appends to colors, titleViews and valueViews, then to cells, cellWrappers,
     * names, soundIcons, dispIcons, fadeIns and fadeOuts, and adds one entry to app.squareMuted;
     * the wrapper is returned even when a step throws.
     */
    public final LinearLayout createSquare(String[] fields) {
        LinearLayout cell = new LinearLayout(this);
        final LinearLayout info = new LinearLayout(this);
        LinearLayout wrapper = new LinearLayout(this);
        RelativeLayout wrapper2 = new RelativeLayout(this);
        int fontSize = 18;

        try {
            // The font size preference defaults to 17; an unparsable value is logged and 18 is
            // kept.
            String fontPref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_fontSizeSquare), "17");
            fontSize = Integer.parseInt(fontPref);
        } catch (Exception e) {
            app.logError(e);
        }

        try {
            final String name = fields[0];
            String value = fields[1];
            String backgroundColor = fields[2];
            String textColor = fields[3];

            if (backgroundColor.equals("")) {
                backgroundColor = "000000";
                String error = app.getStr(R.string.not_specified_background_color_in_quadrate);
                app.log(error + " createSquare");
            }

            if (textColor.equals("")) {
                textColor = "FFFFFF";
                String error = app.getStr(R.string.not_specified_text_color_in_quadrate);
                app.log(error + " createSquare");
            }

            // Field 6 is optional; only whether it contains "disp" is checked.
            String info2 = (fields.length > 6) ? fields[6] : "";

            Resources r = getResources();
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, squareWidth, r.getDisplayMetrics());
            int FONT_EXTRA_SPACE = 42;
            int FONT_PX = 26;
            int i = fontSize;

            if (i > FONT_PX) {
                i += (i - FONT_PX) * 2;
            }

            String font = String.valueOf(i);
            // Height follows the font, not the width: 17 sp gives 59 sp, while 30 sp grows to 38
            // and gives 80 sp, converted to pixels by the display density.
            squareSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, i + FONT_EXTRA_SPACE, r.getDisplayMetrics());
            cell.setOrientation(LinearLayout.VERTICAL);
            info.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            iLp.gravity = Gravity.CENTER;
            wrapper2.setLayoutParams(rLp);
            info.setLayoutParams(iLp);
            lp.setMargins(4, 4, 4, 4);
            lp.width = squareWidth;
            lp.height = squareSize;
            lp.gravity = Gravity.CENTER;
            cell.setLayoutParams(lp);

            int backgroundColorValue = parseColorSafe("#" + backgroundColor);
            cell.setBackgroundColor(backgroundColorValue); //Установка цвета фона
            colors.add(backgroundColor);
            TableRow.LayoutParams lp2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(4, 4, 4, 4);
            lp2.width = squareWidth;
            lp2.height = squareSize;
            lp2.gravity = Gravity.CENTER;
            cell.setLayoutParams(lp);
            cell.setGravity(Gravity.CENTER); //задает выравнивание содержимого квадрата (ячейки)
            // The touch listener runs before the click and returns false, so the click still fires
            // and reads the position just stored.
            cell.setOnTouchListener(this);

            cell.setOnClickListener(new OnClickListener() {
                //По нажатию на квадрат
                public void onClick(View v) {
                    try {
                        // The index comes from the application's lists by name, not from the local
                        // names Vector.
                        int index = app.squareNames.indexOf(name);
                        int countBusy = app.squareCounts.get(index);
                        String buttonText;
                        JSONObject readyPosition = new JSONObject();
                        readyPosition.put("orientation", getOrientationJson());
                        // JSONObject.put returns the same object, so coord is touchPosition itself
                        // with X, Y and the name added.
                        readyPosition.put("coord", touchPosition.put("name", name));
                        readyPosition.put("count", countBusy);
                        String payload = readyPosition.toString();
                        String readyString = app.getStr(R.string.key_gotov);

                        // The touch report goes out whenever connected, before deciding whether
                        // orders may be requested.
                        if (app.isConnected()) {
                            app.sendCommand("press_square:" + payload); //Отправка точек касания
                        }

                        // show_square 0 requests orders for a square with a positive count, or for
                        // the special name when its stored value is not "0/0"; show_square 1 does
                        // the same only when the status text contains the ready string or equals
                        // the literal shown; any other setting, or a status that is not ready,
                        // shows a warning instead.
                        if (app.getIntSetting("show_square") == 0) {
                            if (index >= 0 && app.squareCounts.get(index) > 0) {
                                if (app.isConnected()) {
                                    buttonText = app.getStr(R.string.expect_a_response_from_the_server);
                                    app.showProgress(buttonText, app.squareActivity);
                                    app.squareOrders = null;
                                    app.selectedSquare = name;
                                    requestOrders(name);
                                }
                            } else if (index >= 0 && name.equals("Мост")) {
                                // Field 1 of the stored record is compared with "0/0", so only
                                // another value requests orders.
                                if (!app.squareInfo.get(index).split(";")[1].equals("0/0") && app.isConnected()) {
                                    buttonText = app.getStr(R.string.expect_a_response_from_the_server);
                                    app.showProgress(buttonText, app.squareActivity);
                                    app.squareOrders = null;
                                    app.selectedSquare = name;
                                    requestOrders(name);
                                }
                            }
                        } else if (app.getIntSetting("show_square") == 1 && (app.statusText.toLowerCase().contains(readyString) || app.statusText.toLowerCase().equals("готов"))) {
                            if (index >= 0 && app.squareCounts.get(index) > 0) {
                                if (app.isConnected()) {
                                    buttonText = app.getStr(R.string.expect_a_response_from_the_server);
                                    app.showProgress(buttonText, app.squareActivity);
                                    app.squareOrders = null;
                                    app.selectedSquare = name;
                                    requestOrders(name);
                                }
                            } else if (index >= 0 && name.equals("Мост")) {
                                if (!app.squareInfo.get(index).split(";")[1].equals("0/0") && app.isConnected()) {
                                    buttonText = app.getStr(R.string.expect_a_response_from_the_server);
                                    app.showProgress(buttonText, app.squareActivity);
                                    app.squareOrders = null;
                                    app.selectedSquare = name;
                                    requestOrders(name);
                                }
                            }
                        } else {
                            buttonText = app.getStr(R.string.attention);
                            String body = app.getStr(R.string.to_view_orders_you_have_placed_in_the_status_ready);
                            app.showMessage(buttonText, body, app.squareActivity);
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });

            // Needed for onCreateContextMenu to run on a long press of this cell.
            registerForContextMenu(cell);
            TextView nameView = new TextView(this);
            // onCreateContextMenu finds the square name by this id.
            nameView.setId(1111);
            nameView.setText(name);
            nameView.setGravity(Gravity.CENTER);
            TableRow.LayoutParams nameLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nameLp.setMargins(0, 0, 0, 0);
            nameLp.gravity = Gravity.CENTER;
            nameView.setLayoutParams(nameLp);
            int textColorValue = parseColorSafe("#" + textColor);
            nameView.setTextColor(textColorValue);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            TextView valueView = new TextView(this);
            valueView.setText(value);
            valueView.setGravity(Gravity.CENTER);
            valueView.setTextColor(textColorValue);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            titleViews.add(nameView);
            valueViews.add(valueView);
            ImageView soundView = new ImageView(this);
            ImageView dispView = new ImageView(this);

            RelativeLayout.LayoutParams soundLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams dispLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams cornerSoundLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cornerSoundLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cornerSoundLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dispLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dispLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            String mute = app.getSquareMuted(name);

            if (info2.contains("disp")) {
                dispView.setImageDrawable(createCornerDrawable(backgroundColorValue, textColorValue));
            } else {
                dispView.setImageResource(R.drawable.ugolt);
            }

            // Any stored value other than "true" is saved back as "false".
            if (mute.equals("true")) {
                app.squareMuted.add(true);
                app.setSquareMuted(name, "true");
                soundView.setImageResource(R.drawable.no_sound);
            } else {
                app.squareMuted.add(false);
                app.setSquareMuted(name, "false");
                soundView.setImageResource(R.drawable.ugolt);
            }

            soundView.setLayoutParams(cornerSoundLp);
            dispView.setLayoutParams(dispLp);
            info.addView(nameView);
            info.addView(valueView);
            info.setGravity(Gravity.CENTER); //задается выравнивание по центру информации

            wrapper2.addView(soundView);
            wrapper2.addView(dispView);
            wrapper2.addView(info);
            cell.addView(wrapper2);
            // Keeps the name and value column drawn above the corner icons sharing the
            // RelativeLayout.
            info.bringToFront();
            wrapper.addView(cell);
            wrapper.setGravity(Gravity.CENTER);
            cells.add(cell);
            cellWrappers.add(wrapper);
            names.add(name);
            soundIcons.add(soundView);
            dispIcons.add(dispView);
            // Platform fade animations are loaded per square, so each square's blink has its own
            // listeners.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fadeIns.add(fadeInAnimation);
            fadeOuts.add(fadeOutAnimation);
        } catch (Exception e) {
            app.logError(e);
        }

        return wrapper;
    }

    /**
     * Draws a square bitmap of side w = squareSize / 2, filled with color, with its lower-right
     * half (corners (0,w), (w,0), (w,w)) filled and stroked in color1; squareSize 120 gives w =
     * 60. RGB_565 has no alpha channel. A squareSize below 2 makes createBitmap throw, which is
     * logged and returns null.
     */
    public BitmapDrawable createCornerDrawable(int color, int color1) {
        try {
            int width = squareSize / 2;
            Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawPaint(paint);

            paint.setStrokeWidth(4);
            paint.setColor(color1);
            paint.setStyle(Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);

            Point a = new Point(width, 0);
            Point b = new Point(0, width);
            Point c = new Point(width, width);

            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(b.x, b.y);
            path.lineTo(b.x, b.y);
            path.lineTo(a.x, a.y);
            path.lineTo(c.x, c.y);
            path.close();
            canvas.drawPath(path, paint);

            return new BitmapDrawable(getResources(), bmp);
        } catch (Exception e) {
            app.logError(e);
        }

        return null;
    }

    /**
     * Rebuilds app.squareMuted from each name's stored mute setting, passes every record in
     * app.squareInfo to addSquare so absent squares are created and present ones updated, and
     * reapplies app.highlightedSquare. squareWidth must already be set.
     */
    public void refreshLayout() {
        try {
            if (app == null) {
                throw new NullPointerException();
            }

            try {
                int size = app.squareNames.size();
                app.squareMuted.clear();

                for (int i = 0; i < size; i++) {
                    //Заполнение списка отключенных звуков
                    boolean mute = app.getSquareMuted(app.squareNames.get(i)).equals("true");
                    app.squareMuted.add(mute);
                }
            } catch (Exception e) {
                app.logError(e);
            }

            // Records are added in stored order, so grid positions follow app.squareInfo.
            for (int i = 0; i < app.squareInfo.size(); i++) {
                addSquare(app.squareInfo.get(i));
            }

            System.out.println(app.highlightedSquare);

            // Если пришла команда выделить определенный квадрат
            if (app.highlightedSquare.length() > 0) {
                highlightSquare(app.highlightedSquare);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Same view clearing as clearViews, plus app.clearSquares for the application's stored data;
     * clearViews keeps that data so refreshLayout can rebuild from it.
     */
    public void resetSquares() {
        // Удалим все ячейки
        try {
            addedCount = 0;
            table.removeAllViews();
            cells.clear();
            valueViews.clear();
            titleViews.clear();
            names.clear();
            cellWrappers.clear();
            soundIcons.clear();
            dispIcons.clear();

            app.clearSquares(); //обнавляем само хранилище
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Empties the table and the view lists but keeps the application's lists.
     */
    public void clearViews() {
        try {
            // Очищаем все представления
            addedCount = 0;
            table.removeAllViews();
            cells.clear();
            valueViews.clear();
            titleViews.clear();
            names.clear();
            cellWrappers.clear();
            soundIcons.clear();
            dispIcons.clear();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops new blinks; sensors stay registered until onStop.
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        // Back navigation is left to the application.
        app.goBack();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        touchPosition = new JSONObject();

        try {
            touchPosition.put("X", x);
            touchPosition.put("Y", y);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = "onTouch:" + touchPosition;
        return false;
    }

    /**
     * Working arrays for getOrientationJson: two 3x3 matrices and the latest raw accelerometer and
     * magnetometer vectors copied in by sensorListener.
     */
    public float[] rotationMatrix = new float[9];
    public float[] remappedMatrix = new float[9];
    public float[] gravityValues = new float[3];
    public float[] geomagneticValues = new float[3];
    public float[] orientationAngles = new float[3];

    /**
     * Keeps only the newest reading of each sensor; orientation is computed on demand in
     * getOrientationJson.
     */
    public SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        for (int i = 0; i < 3; i++) {
                            gravityValues[i] = event.values[i];
                        }

                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        for (int i = 0; i < 3; i++) {
                            geomagneticValues[i] = event.values[i];
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Combines the latest gravity and field vectors into a rotation matrix, remaps the axes for
     * the display rotation, and returns azimuth, pitch and roll in degrees rounded to two places
     * under X, Y and Z.
     */
    public JSONObject getOrientationJson() {
        JSONObject orientation = new JSONObject();

        try {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, geomagneticValues);

            int xAxis = SensorManager.AXIS_X;
            int yAxis = SensorManager.AXIS_Y;

            // For ROTATION_90 the device Y axis becomes screen X and minus X becomes screen Y;
            // ROTATION_0 keeps the identity mapping.
            switch (rotation) {
                case Surface.ROTATION_90:
                    xAxis = SensorManager.AXIS_Y;
                    yAxis = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    yAxis = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    xAxis = SensorManager.AXIS_MINUS_Y;
                    yAxis = SensorManager.AXIS_X;
                    break;
                default:
                    break;
            }

            SensorManager.remapCoordinateSystem(rotationMatrix, xAxis, yAxis, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            // getOrientation gives radians, so an azimuth of 1.5708 becomes 90.0 here.
            orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
            orientationAngles[1] = (float) Math.toDegrees(orientationAngles[1]);
            orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]);

            orientation.put("X", app.round(orientationAngles[0], 2));
            orientation.put("Y", app.round(orientationAngles[1], 2));
            orientation.put("Z", app.round(orientationAngles[2], 2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Opened from context menu item 105.
     */
    public final void openCreateMost() {
        Intent intent = new Intent();
        intent.setClass(SquareActivity.this, CreateMostActivity.class);
        startActivity(intent);
    }
}
