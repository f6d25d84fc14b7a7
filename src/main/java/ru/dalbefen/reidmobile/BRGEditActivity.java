/*
 * Lets the user edit the BRG memory carried inside the XTDR that the launching intent passes under
 * EXTRA_XTDR, and hand the edited XTDR back to the caller. The activity only hosts a retained
 * PlaceholderFragment and sends it the "save local" menu command. The fragment fills the per-unit
 * resistance and capacitance fields and the material spinner from brgMemory, enabling each
 * according to brgMemory.ModeSch. It passes every confirmed edit to a child REIS205BRGFrag, then
 * shows the value read back from brgMemory. Saving asks for a file name, stores it in
 * xtdr.xtdrName, returns the XTDR with RESULT_SAVE_LOCALE and finishes.
 */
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public class BRGEditActivity extends ActionBarActivity {

    /**
     * Result code the fragment passes to setResult when the user confirms a local save; the XTDR
     * travels in the result intent under EXTRA_XTDR.
     */
    public final static int RESULT_SAVE_LOCALE = 100;
    public final static int RESULT_SAVE_TO_DEVICE = 101;

    public static final String EXTRA_XTDR = "EXTRA_XTDR";
    private PlaceholderFragment placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editors);
        // After recreation the fragment manager has already restored the retained fragment, so it
        // is looked up first and a second copy is added only when none exists.
        placeholder = (PlaceholderFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        if(placeholder == null) {
            placeholder = new PlaceholderFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, placeholder).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled by onSupportNavigateUp, which leaves without saving.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No result is set here, so the caller gets the default RESULT_CANCELED and no XTDR.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.brgedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save_local:
                // Only opens the file-name dialog; the result is sent later from the dialog's OK
                // button.
                placeholder.saveLocale();
                return true;
            case R.id.action_settings:
                // Consumed with no action.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements AdapterView.OnItemSelectedListener,
                                                                        TextView.OnEditorActionListener,
                                                                        DialogInterface.OnClickListener
    {

        /**
         * Records which save the user started, so the dialog's OK handler knows which result to
         * send back.
         */
        private enum SaveState {
            SAVE_STATE_NO,
            SAVE_STATE_LOCALE,
            SAVE_STATE_DEVICE
        }

        private SaveState saveState = SaveState.SAVE_STATE_NO;

        private XTDR xtdr;
        private REIS205DocumentParser.BRGMemory brgMemory;
        private REIS205BRGFrag brgEditFrag;
        private Spinner spMaterials;
        private EditText etRes, etCap;
        private REIS205_Materials materials;
        private EditText newFileName;

        public PlaceholderFragment() { }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps xtdr and brgMemory across configuration changes;
            // onCreateView creates the child fragment only while there is none.
            setRetainInstance(true);

            // The launching intent must carry an XTDR whose ParsedBody is a BRGMemory; the cast
            // below throws ClassCastException for any other body.
            Intent intent = getActivity().getIntent();
            if(intent != null) {
                xtdr = (XTDR)intent.getSerializableExtra(EXTRA_XTDR);
                brgMemory = (REIS205DocumentParser.BRGMemory)xtdr.ParsedBody;
            }
            materials = REIS205_Materials.getInstance();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_brgedit, container, false);
            // After a rotation the child manager brings back its own copy of the child fragment,
            // without the xtdr: it takes the old one's place and gets the xtdr again.
            REIS205BRGFrag restored = (REIS205BRGFrag) getChildFragmentManager().findFragmentById(R.id.brgEditContainer);
            // A restored child fragment replaces the field's old reference, so edits go to the
            // fragment that is actually on screen.
            if(restored != null) {
                brgEditFrag = restored;
                brgEditFrag.setXTDR(xtdr);
            }
            // On first creation there is no child yet; because the instance is retained, this
            // field is still set when the view is rebuilt.
            if(brgEditFrag == null) {
                brgEditFrag = REIS205BRGFrag.newInstance();
                brgEditFrag.setXTDR(xtdr);
                getChildFragmentManager().beginTransaction().add(R.id.brgEditContainer, brgEditFrag).commit();
            }
            etCap = (EditText)rootView.findViewById(R.id.etCapPerUnit);
            etCap.setOnEditorActionListener(this);
            etRes = (EditText)rootView.findViewById(R.id.etResPerUnit);
            etRes.setOnEditorActionListener(this);
            spMaterials = (Spinner)rootView.findViewById(R.id.sp_material);
            // The spinner position doubles as the material code: setSelection uses brgMemory.Mater
            // and onItemSelected passes the position on, so the array's order must match those
            // codes.
            ArrayAdapter<CharSequence> spinadapter = ArrayAdapter.createFromResource(getActivity(), R.array.txt_REIS205_materials, android.R.layout.simple_spinner_item);
            spinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMaterials.setAdapter(spinadapter);

            // Fills and enables the fields before the spinner listener is attached below.
            setupValueEditors();

            // From here on a spinner selection sends its position to the child fragment as the
            // material.
            spMaterials.setOnItemSelectedListener(this);

            return rootView;
        }

        private void setupValueEditors() {
            // Enable only the editors that apply to the current measurement mode
            switch(brgMemory.ModeSch) {
                case 1:
                    etCap.setEnabled(false);
                    etRes.setEnabled(true);
                    spMaterials.setEnabled(true);
                    break;
                case 3:
                    etCap.setEnabled(true);
                    etRes.setEnabled(false);
                    spMaterials.setEnabled(true);
                    break;
                case 5:
                    etCap.setEnabled(false);
                    etRes.setEnabled(false);
                    spMaterials.setEnabled(false);
                    break;
                case 7:
                    etCap.setEnabled(false);
                    etRes.setEnabled(false);
                    spMaterials.setEnabled(false);
                    break;
                case 8:
                    etCap.setEnabled(false);
                    etRes.setEnabled(false);
                    spMaterials.setEnabled(false);
                    break;
                case 9:
                    etCap.setEnabled(false);
                    etRes.setEnabled(false);
                    spMaterials.setEnabled(false);
                    break;
                case 10:
                    etCap.setEnabled(false);
                    etRes.setEnabled(true);
                    spMaterials.setEnabled(true);
                    break;
            }
            Formatter frm = new Formatter();
            // Locale.ENGLISH forces a '.' decimal point, which Double.parseDouble in
            // onEditorAction accepts. The value is shown times 1000, so for example 0.0125 from
            // CodeToPogR is displayed as "12.5".
            frm.format(Locale.ENGLISH,"%.1f", brgMemory.CodeToPogR()*1000 );
            etRes.setText(frm.toString());
            frm.close();
            Formatter frm1 = new Formatter();
            // Capacitance is shown times 1e12, so for example 5.5e-11 from CodeToPogC is displayed
            // as "55.0".
            frm1.format(Locale.ENGLISH,"%.1f", brgMemory.CodeToPogC()*1e9*1e3 );
            etCap.setText(frm1.toString());
            frm1.close();
            // Mater is used directly as the spinner position.
            spMaterials.setSelection(brgMemory.Mater);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            brgEditFrag.setMaterial(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is acted on; any other action, or a field with another id,
            // changes nothing.
            switch(v.getId()) {
                case R.id.etResPerUnit:
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            // Dividing by 1000 undoes the display scale, so typing "12.5" passes
                            // 0.0125.
                            brgEditFrag.setPogonRes(Double.parseDouble(etRes.getText().toString()) / 1000);
                        } catch (NumberFormatException e) {
                            // Unparsable text changes nothing: the memory keeps its previous values.
                            break;
                        }
                        // The field is rewritten with the value read back from brgMemory, so it
                        // shows what was stored, rounded to one decimal, which may differ from the
                        // typed text.
                        Formatter frm = new Formatter();
                        frm.format(Locale.ENGLISH,"%.1f", brgMemory.CodeToPogR()*1000 );
                        etRes.setText(frm.toString());
                        frm.close();
                    }
                    break;
                case R.id.etCapPerUnit:
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            // Dividing by 1e12 undoes the display scale, so typing "55" passes
                            // 5.5e-11.
                            brgEditFrag.setPogonCap(Double.parseDouble(etCap.getText().toString()) / 1e12);
                        } catch (NumberFormatException e) {
                            break;
                        }
                        Formatter frm = new Formatter();
                        frm.format(Locale.ENGLISH,"%.1f", brgMemory.CodeToPogC()*1e9*1e3 );
                        etCap.setText(frm.toString());
                        frm.close();
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the editor's own handling of the
            // action still runs.
            return false;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d("myLogs", "BRGEdit. SaveLocal xtdr=" + xtdr);
                    // Reads the name typed into the dialog; newFileName was set by makeFileNameDlg
                    // before the dialog was shown.
                    xtdr.xtdrName = newFileName.getText().toString();
                    Intent answerIntent = new Intent();
                    answerIntent.putExtra(EXTRA_XTDR, xtdr);
                    // The result intent is built for every OK press, but only SAVE_STATE_LOCALE
                    // sends it and closes the activity.
                    switch(saveState) {
                        case SAVE_STATE_LOCALE:
                            getActivity().setResult(RESULT_SAVE_LOCALE, answerIntent);
                            getActivity().finish();
                            break;
                    }
                    // Resetting the state keeps a later dialog from reusing this save choice.
                    saveState = SaveState.SAVE_STATE_NO;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel drops the dialog's edit field and the pending save; the XTDR keeps
                    // its old name.
                    newFileName = null;
                    saveState = SaveState.SAVE_STATE_NO;
                    break;
            }
        }

        private Dialog makeFileNameDlg(String defName) {
            String editFileName = defName;

            // Strips a three-letter extension or else a four-letter one, e.g. "trace.abc" becomes
            // "trace". Names shorter than four characters pass unchanged.
            if (editFileName.length() >= 4 && editFileName.charAt(editFileName.length() - 4) == '.') {
                editFileName = editFileName.substring(0, editFileName.length() - 4);
            } else if (editFileName.length() >= 5 && editFileName.charAt(editFileName.length() - 5) == '.') {
                editFileName = editFileName.substring(0, editFileName.length() - 5);
            }

            // This fragment handles both buttons in onClick, telling them apart by the which
            // argument.
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setTitle(R.string.title_dlg_file_name_edit);
            // The field is kept in newFileName so onClick can read the typed name after OK.
            newFileName = (EditText) getActivity().getLayoutInflater().inflate(R.layout.file_name_edit, null);
            newFileName.setText(editFileName);
            adb.setView(newFileName);
            // The dialog is only built here; saveLocale shows it.
            return adb.create();
        }

        public void saveLocale() {
            // Set before the dialog appears so the OK handler sends the local-save result.
            saveState = SaveState.SAVE_STATE_LOCALE;
            makeFileNameDlg(xtdr.xtdrName).show();
        }
    }
}
