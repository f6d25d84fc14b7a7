package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;

/**
 * Edits the XTDR passed in EXTRA_XTDR and hands it back through setResult when it is saved.
 */
public class EditPulseActivity extends ActionBarActivity implements TDRZoomPlote.OnCursorsChangeListener, TDRFullPlote.OnViewAreaChangeListener, RFGSelectFrag.OnRFGSelectFragListener, TDRParametersEditDlgFrag.OnTDRParametersEditDlgListener, DialogInterface.OnClickListener {
    public static final String EXTRA_XTDR = "ru.ooonppstell.reid.EditPulseActivity.extra_xtdr";

    /**
     * Код по которому отданные данные воспринимаются как результат сохранения ЛОКАЛЬНОЙ КОПИИ ТРАССЫ!!!
     */
    public static final int RESULT_SAVE_LOCALE = 100;

    /**
     * Код по которому отданные данные воспринимаются как результат сохранения в устройстве!!!
     */
    public static final int RESULT_SAVE_TO_DEVICE = 101;

    /**
     * These keys must match between onSaveInstanceState and the restore block in onCreate.
     */
    private static final String TAG_ZOOM_Y = "ru.ooonppstell.reid.EditPulseActivity.tag_zoom_y";
    private static final String TAG_LEFT_VIEW = "ru.ooonppstell.reid.EditPulseActivity.tag_Left_view";
    private static final String TAG_RIGHT_VIEW = "ru.ooonppstell.reid.EditPulseActivity.tag_Right_view";
    private static final String TAG_SHIFT_X_AXIS = "ru.ooonppstell.reid.EditPulseActivity.tag_shift_xaxis";
    private static final String TAG_MEASURE_CURSOR = "ru.ooonppstell.reid.EditPulseActivity.tag_measure_cursor";
    private static final String TAG_ZERO_CURSOR = "ru.ooonppstell.reid.EditPulseActivity.tag_zero_cursor";
    private final String LOG_TAG = "myLogs";

    /**
     * The same tags are used to find dialogs again after re-creation, and
     * onRFGSelectFragItemSelect uses them to tell which dialog answered.
     */
    private static final String TAG_DLG_SHIFT_X = "ru.ooonppstell.reid.EditPulseActivity.tag_dlg_shift_x";
    private static final String TAG_DLG_SHIFT_Y = "ru.ooonppstell.reid.EditPulseActivity.tag_dlg_shift_y";
    private static final String TAG_DLG_TDR_PARAMS = "ru.ooonppstell.reid.EditPulseActivity.tag_dlg_tdr_params";

    //константы для меню:
    private static final int IDM_CANCEL = 101;

    private FrameLayout fullview;
    private FrameLayout zoomview;
    private TDRFullPlote fullplote;
    private TDRZoomPlote zoomplote;
    private ActionBar actionBar;

    //в диалоге задания имени файла
    private EditText newFileName;


    private MenuItem menuCancel;

    /**
     * Хранилище всех параметров трассы
     */
    private XTDR xtdr;

    private android.view.Menu mainmenu;

    //боковая информация:
    private TextView tvLength;
    private TextView tvZoomX;
    private TextView tvZoomY;

    //скрываем ActionBar?
    private boolean mNeedShowActionBar;

    /**
     * Menu actions start only from STATE_ACTION_NO. Any other state makes them return false until
     * the current action is cancelled or finished.
     */
    private enum ActionState {
        STATE_ACTION_NO,      // можно выполнять действия меню. без возможностей отмены

        STATE_ACTION_SHIFT_X,
        STATE_ACTION_SHIFT_Y,

        //пользователь хочет сохранить трассу:
        STATE_SAVE_LOCALE, //локально
    }

    /**
     * Текущее состояние активити, с целью универсального построения окна
     */
    private ActionState actions = ActionState.STATE_ACTION_NO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pulse);
        fullview = (FrameLayout) findViewById(R.id.act_edit_full_view);
        zoomview = (FrameLayout) findViewById(R.id.act_edit_zoom_view);

        fullplote = new TDRFullPlote(this);
        fullview.addView(fullplote);
        //задаем слушателя на широкой зоне
        fullplote.setOnViewAreaChangeListener(this);
        zoomplote = new TDRZoomPlote(this);
        zoomview.addView(zoomplote);
        //задаение слушателя курсоров
        zoomplote.setOnCursorsChangeListener(this);

        tvLength = (TextView) findViewById(R.id.tvRFGEditLength);
        tvZoomY=(TextView)findViewById(R.id.tvRFGEditYZoom);
        tvZoomX=(TextView)findViewById(R.id.tvRFGEditXZoom);

        tvZoomY.setText(String.format("%s: x%.1f", getString(R.string.txt_zoom_by_y), 1f));
        tvZoomX.setText(String.format("%s: x%.1f",getString(R.string.txt_zoom_by_x), 1f));
        {
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_XTDR)) {
                xtdr = (XTDR) intent.getSerializableExtra(EXTRA_XTDR);
                //обязательно задавать оба типа!!! зумированный и полный!!!
                fullplote.setDrawData(xtdr);
                zoomplote.setDrawData(xtdr);

                //восстановление текущего состояния зума после разворота экрана:
                if (savedInstanceState != null) {
                    //восстанавливаем данные:
                    double leftview = savedInstanceState.getDouble(TAG_LEFT_VIEW);
                    double rightview = savedInstanceState.getDouble(TAG_RIGHT_VIEW);
                    float newshift = savedInstanceState.getFloat(TAG_SHIFT_X_AXIS);
                    double newzoom = savedInstanceState.getDouble(TAG_ZOOM_Y);
                    //задаем зуумированной:
                    zoomplote.setDiapZoom(leftview, rightview, newshift, (float) newzoom);
                    //сказываем об этом и полному:
                    fullplote.setViewZoom((float) newzoom, leftview, rightview, newshift);
                    //восстановление информации о положении курсоров:
                    double cursor_measure = savedInstanceState.getDouble(TAG_MEASURE_CURSOR);
                    double cursor_zero = savedInstanceState.getDouble(TAG_ZERO_CURSOR);
                    /**И их текущее положение!!!*/
                    fullplote.setCursors(cursor_zero, cursor_measure, true);
                    zoomplote.setCursors(cursor_zero, cursor_measure, true);
                }

                // The length is read from zoomplote, so it must come after its cursors have been
                // set.
                tvLength.setText("L= " + zoomplote.getCursorLen());
            }

        }

        //если диалог shift (xy) еще существует, то необходимо выставить необходимые обработчики:
        {
            // Dialogs that come back after a rotation get their listener and XTDR only through
            // setters, so both are set again here or their answers would go nowhere.
            Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_DLG_SHIFT_X);
            if (frag != null) {
                ((RFGSelectFrag) frag).setOnRFGSelectFragListener(this).setXTDR(xtdr);
            }
        }
        {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_DLG_SHIFT_Y);
            if (frag != null) {
                ((RFGSelectFrag) frag).setOnRFGSelectFragListener(this).setXTDR(xtdr);
            }
        }
        {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_DLG_TDR_PARAMS);
            if (frag != null) {
                //нужно обязательно задать xtdr и обработчик события!!!
                Log.d(LOG_TAG, "set TDRParametersEditDlgFrag");
                ((TDRParametersEditDlgFrag) frag).setXTDR(xtdr).setOnTDRParametersEditDlgListener(this);
            }
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The action bar starts visible. This flag is set only when the menu hides it.
        mNeedShowActionBar = false;
    }

    /**
     * Нажатие меню Up (стрелочка назад) закрывает окно
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //сохранение текущего состояния
        outState.putDouble(TAG_LEFT_VIEW, zoomplote.getLeftViewArea());
        outState.putDouble(TAG_RIGHT_VIEW, zoomplote.getRightViewArea());
        outState.putDouble(TAG_MEASURE_CURSOR, zoomplote.getMeasureCursor());
        outState.putDouble(TAG_ZERO_CURSOR, zoomplote.getZeroCursor());
        outState.putFloat(TAG_SHIFT_X_AXIS, zoomplote.getShiftXAxis());
        // The zoom is stored as a double and cast back to float in onCreate.
        outState.putDouble(TAG_ZOOM_Y, zoomplote.getZoom());

    }

    /**
     * Создание панели меню
     * @param menu ссылка на меню
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_pulse, menu);
        mainmenu = menu;
        //по умолчанию кнопка отмены спрятана.
        menuCancel = mainmenu.findItem(R.id.action_cancel);
        // Cancel is shown only while a shift is active, and it hides itself when used.
        menuCancel.setVisible(false);


        return true;
    }

    //колбэк на изменение обоих курсоров на зуумированной трассе
    @Override
    public void onCursorsChanged(TDRZoomPlote plote, double zerocursor, double measurecursor, boolean needRedrawOnlyMeasure) {
        //отражаем в короткой трассе:
        fullplote.setCursors(zerocursor, measurecursor, needRedrawOnlyMeasure);
        //отражаем длину на экране, если чего поменялось!
        tvLength.setText("L= " + zoomplote.getCursorLen());
    }


    //на короткой трассе поменяли размеры зуума
    @Override
    public void onViewAreaChanged(TDRFullPlote plote, double leftzoom, double rightzoom, float newshiftAxis, float newZoomY) {
        //отражаем все на длинной трассе:
        zoomplote.setDiapZoom(leftzoom, rightzoom, newshiftAxis, newZoomY);
        //обновляем
        zoomplote.postInvalidate();

        //и на экране на мобильном изменения:
        Formatter frm=new Formatter();
        // The X zoom is the inverse of the visible fraction. For example, left 0.25 and right 0.75
        // give x2.0. Equal bounds divide by zero in double arithmetic and print Infinity.
        frm.format("%s: x%.1f", getString(R.string.txt_zoom_by_x), 1 / (rightzoom - leftzoom));
        tvZoomX.setText(frm.toString());
        frm.close();
    }

    /**
     * Обработка нажатий кнопок меню
     * @param item позиция в меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false reports the item as not handled, either because it is unknown or because another
        // action is in progress.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_edit_tdr_params:
                if (actions == ActionState.STATE_ACTION_NO) {
                    TDRParametersEditDlgFrag wnd = new TDRParametersEditDlgFrag().setXTDR(xtdr);
                    wnd.setOnTDRParametersEditDlgListener(this);
                    wnd.show(getSupportFragmentManager(), TAG_DLG_TDR_PARAMS);
                } else
                    result = false;
                break;
            case R.id.action_hide_system_ui:
                actionBar.hide();
                mNeedShowActionBar=true;
                Toast.makeText(this, R.string.txt_hint_on_hide_action_bar, Toast.LENGTH_LONG).show();
                break;
            case R.id.action_center_cursor_at_screen:
                zoomplote.centerMeasureCursor();
                zoomplote.invalidate();
                break;
            case R.id.action_cancel:
                menuCancel.setVisible(false);
                //направляем тип события:
                switch (actions) {
                    case STATE_ACTION_SHIFT_X:
                        //возвращаем текущее положение в нулевое
                        actions = ActionState.STATE_ACTION_NO;
                        // A horizontal shift changes the data the overview draws, so the full plot
                        // is rebuilt as well as redrawn.
                        zoomplote.enableShiftX(false, 0);
                        zoomplote.invalidate();
                        fullplote.updateAll();
                        fullplote.invalidate();
                        break;
                    case STATE_ACTION_SHIFT_Y:
                        //возвращаем текущее положение в нулевое
                        actions = ActionState.STATE_ACTION_NO;
                        zoomplote.enableShiftY(false, 0);

                        break;
                }
                break;

            case R.id.action_save_local:
                if (actions == ActionState.STATE_ACTION_NO) {
                    // This state blocks other actions until the file name dialog answers. onClick
                    // resets it only on Cancel (a Back or a tap outside the dialog counts as one).
                    actions = ActionState.STATE_SAVE_LOCALE;
                } else {
                    result = false;
                    break;
                }

                // The name passes through makeFileNameDlg, which strips a 3 or 4 character
                // extension before showing it.
                makeFileNameDlg(xtdr.xtdrName).show();
                break;
            case R.id.action_shift_X:
                if (actions == ActionState.STATE_ACTION_NO) {
                    // A horizontal shift needs more than one RFG. With one or none only a toast is
                    // shown.
                    if (xtdr.OptionalDataCount > 1) {
                        //вызываем диалог:
                        RFGSelectFrag wnd = new RFGSelectFrag();
                        wnd.setOnRFGSelectFragListener(this).setXTDR(xtdr).show(getSupportFragmentManager(), TAG_DLG_SHIFT_X);
                    } else {
                        result = false;
                        Toast.makeText(this, R.string.txt_malo_rfg_for_shift_x, Toast.LENGTH_LONG).show();
                    }
                } else
                    result = false;
                break;
            case R.id.action_shift_Y:
                if (actions == ActionState.STATE_ACTION_NO) {
                    //рабочая ситуация - рфг одна - зачем его выбирать..
                    if (xtdr.OptionalDataCount == 1) {
                        actions = ActionState.STATE_ACTION_SHIFT_Y;
                        menuCancel.setVisible(true);
                        zoomplote.enableShiftY(true, 0);
                    } else {
                        //рфг больше чем 1 - надо выбрать которая будет сдвинута
                        RFGSelectFrag wnd = new RFGSelectFrag();
                        wnd.setOnRFGSelectFragListener(this).setXTDR(xtdr).show(getSupportFragmentManager(), TAG_DLG_SHIFT_Y);
                    }
                } else
                    result = false;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    //на нажатие кнопки назад ->может показываем опять ActionBar!!!
    public void onBackPressed() {
        // Back first brings back an action bar hidden from the menu. Only the next Back leaves the
        // activity.
        if (mNeedShowActionBar) {
            actionBar.show();
            mNeedShowActionBar=false;
        } else
            super.onBackPressed();
    }

    //************
    //нажатие кнопок
    //************
    @Override
    public void onRFGSelectFragItemSelect(String tag, int position) {
        // The tag is the one passed to show(), and it decides which shift to start. Other tags are
        // ignored.
        if (tag.equals(TAG_DLG_SHIFT_X)) {
            Log.d(LOG_TAG, "Start SHift X");
            //перемещаем зуумированную трассу по рфг в позиции (номер в массиве)
            actions = ActionState.STATE_ACTION_SHIFT_X;

            menuCancel.setVisible(true);
            //задаем сдвиг существующей трассы в конкретном рфг по X
            zoomplote.enableShiftX(true, position);
        } else if (tag.equals(TAG_DLG_SHIFT_Y)) {
            Log.d(LOG_TAG, "Start SHift Y");
            //выбрали рфг, по которой идет сдвиг вертикально всей трассы
            actions = ActionState.STATE_ACTION_SHIFT_Y;
            //кнопка отмены действия показывается всегда when actions!=0
            menuCancel.setVisible(true);
            // position is the index of the chosen RFG in the XTDR's RFG array.
            zoomplote.enableShiftY(true, position);
        }
    }

    @Override
    public void onZoomPloteUpdated() {
        //что-то новое в зуумплоте - надо обновить обзорную (полную)
        fullplote.postInvalidate();
    }

    @Override
    public void onZoomPloteZoomChanged(float newZoomY, double leftzoom, double rightzoom, float newshiftAxis) {
        //изменен двумерный зум/сдвиг на зуумированной!
        Formatter frm=new Formatter();
        frm.format("%s: x%.1f",getString( R.string.txt_zoom_by_y), newZoomY);
        tvZoomY.setText(frm.toString());
        frm.close();

        Formatter frm1=new Formatter();
        frm1.format("%s: x%.1f",getString( R.string.txt_zoom_by_x), 1 / (rightzoom - leftzoom));
        tvZoomX.setText(frm1.toString());
        //изменения отражаем в подложке в той же мере
        fullplote.setViewZoom(newZoomY, leftzoom, rightzoom, newshiftAxis);
        fullplote.postInvalidate();

        frm1.close();
    }

    @Override
    public void onTDRParametersEditDlgClose(String tag) {
        //что-то могло измениться
        fullplote.updateAll();
        fullplote.invalidate();

        zoomplote.updateAll();
        zoomplote.invalidate();
        tvLength.setText("L= " + zoomplote.getCursorLen());
    }

    /**
     * Создание диалогового окна запроса имени новой трассы
     * @param defName текущее имя трассы
     * @return диалог для отображения
     */
    private Dialog makeFileNameDlg(String defName) {
        //удаляем расширение если оно есть
        if (defName.length() >= 4 && defName.charAt(defName.length() - 4) == '.')
            defName = defName.substring(0, defName.length() - 4);
        // Only one extension is removed. "line1.rfg" becomes "line1", "line1.xtdr" becomes
        // "line1", and "x.abcd.efg" becomes "x.abcd".
        else if (defName.length() >= 5 && defName.charAt(defName.length() - 5) == '.')
            defName = defName.substring(0, defName.length() - 5);
        AlertDialog.Builder adb = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).setTitle(R.string.title_dlg_file_name_edit);
        // Back or a tap outside closes the dialog without a button: handled as Cancel.
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        // Kept in a field because onClick reads the entered name from it. Cancel clears it.
        newFileName = (EditText) getLayoutInflater().inflate(R.layout.file_name_edit, null);
        newFileName.setText(defName);
        adb.setView(newFileName);

        return adb.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // The activity is the button listener only for the file name dialog, so both cases
            // refer to that dialog.
            switch (which) {
                //отменили
                case DialogInterface.BUTTON_NEGATIVE:
                    actions = ActionState.STATE_ACTION_NO;
                    newFileName = null;

                    break;
                //нажали в окне файла имени:
                case DialogInterface.BUTTON_POSITIVE:
                    // The new name is written into the XTDR before it is put into the result
                    // intent.
                    xtdr.xtdrName = newFileName.getText().toString();

                    Intent answerIntent = new Intent();
                    answerIntent.putExtra(EXTRA_XTDR, xtdr);
                    // Only a local save returns a result and closes the activity. In any other
                    // state OK changes just the name.
                    switch (actions) {
                        case STATE_SAVE_LOCALE:
                            //настраиваем данные - курсоры в рфг (only once the name is confirmed: the
                            // plots keep drawing the traces from these blocks after a cancelled save):
                            for (int i = 0; i < xtdr.OptionalDataCount; i++) {
                                // Relative to each trace's own zero cursor: the header keeps XShift, and
                                // TDRPlote takes it off the saved zero cursor again on reopening.
                                XTDR.BodyTDRBlock block = xtdr.rfgDataArrays[i].getBodyParamBlock();
                                double own = block.getZeroCursor();
                                block.setZeroCursor(zoomplote.getZeroCursor() + own);
                                block.setMeasureCursor(zoomplote.getMeasureCursor() + own);
                            }
                            //возвращаем данные активити:
                            setResult(RESULT_SAVE_LOCALE, answerIntent);
                            //и закрываем текущее окно
                            finish();
                            break;
                    }

                    break;
            }
        }
    }
