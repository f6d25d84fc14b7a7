package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * Диалог редактирования параметров секции магистрали
 * @see XTDR.ICableItem
 */
public class EditCableItemDlg extends DialogFragment implements DialogInterface.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    /**
     * Called after OK or Cancel has been applied to the section, so the listener always sees the
     * final state of the item.
     */
    public interface OnEditCableItemDlgListener {
        public void onEditCableItemDlgDismiss();
    }

    private OnEditCableItemDlgListener listener;
    private EditText etName;
    private EditText etPogR;
    private EditText etPogC;
    private Spinner spMaterial;

    private byte tempMater;
    private int tempPogR;
    private int tempPogC;

    private XTDR.ICableItem item;
    //копия секции для восстановления исходного состояния при нажатии ОТМЕНА:
    private XTDR.ICableItem tempItem;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }


    /**
     * Создание диалога редактирования секции магистрали
     *
     * @param item секция, которую будем редактировать
     * @return окно диалога
     */
    static public EditCableItemDlg makeDialog(XTDR.ICableItem item) {
        // The snapshot used by Cancel is taken here by setCableItem, when the dialog is built, not
        // when it is shown.
        EditCableItemDlg dlg = new EditCableItemDlg();

        dlg.setCableItem(item);

        return dlg;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog itself is the button listener, so both buttons end up in onClick below.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this);
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_cableedit_dlg, null);
        adb.setTitle(R.string.txt_cable_options).setView(v);

        etName = (EditText) v.findViewById(R.id.et_cable_item_name);
        etPogR = (EditText) v.findViewById(R.id.et_cable_item_pogr);
        //выставляем обработчик на изменение
        etPogR.setOnEditorActionListener(this);

        etPogC = (EditText) v.findViewById(R.id.et_cable_item_pogc);
        //выставляем обработчик на изменение
        etPogC.setOnEditorActionListener(this);


        spMaterial = (Spinner) v.findViewById(R.id.sp_material);

        // The field text is Locale.ENGLISH with one decimal, so it always uses '.' and
        // Double.parseDouble can read it back. Example: CodeToPogR() of 0.0125 shows as "12.5".
        etName.setText(item.getName());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.txt_REIS205_materials, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMaterial.setAdapter(adapter);

        //наполняем значениями
        etPogR.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogR() * 1000));
        // The stored value is scaled by 1E09 * 1000 for display. For example, 5.0E-11 shows as
        // "50.0".
        etPogC.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogC() * 1E09 * 1000.0));

        tempMater = (byte) Math.max(0, adapter.getPosition(item.getMaterialName()));
        spMaterial.setSelection(tempMater);
        return adb.create();
    }


    /**
     * Обработка нажатия клавиш на диалоге
     *
     * @param dialog вызвавший событие
     * @param which  код нажатой клавиши
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                double pogr, pogc;
                try {
                    // Dividing by 1000 undoes the display scaling. Example: "12.5" becomes 0.0125.
                    pogr = Double.parseDouble(etPogR.getText().toString()) / 1000;
                    // This is the inverse of the 1E09 * 1000 display factor. Example: "50.0" becomes
                    // 5.0E-11.
                    pogc = Double.parseDouble(etPogC.getText().toString()) / 1000 / 1000000000;
                } catch (NumberFormatException e) {
                    // Unparsable text changes nothing: the row keeps its previous values.
                    break;
                }
                item.setName(etName.getText().toString());
                item.PogRToCode(pogr);
                item.PogCToCode(pogc);
                item.setMaterialIndex(spMaterial.getSelectedItemPosition());
                if (listener != null)
                    listener.onEditCableItemDlgDismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //восстанавливаем исходное состояние секции перед ее редактированием
                item.set(tempItem);
                if (listener != null)
                    listener.onEditCableItemDlgDismiss();
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        double pogr;
        double pogc;

        // Only the two numeric fields have this listener. The id tells which value to convert.
        switch (textView.getId()) {
            case R.id.et_cable_item_pogr:
                try {
                    pogr = Double.parseDouble(etPogR.getText().toString()) / 1000;
                } catch (NumberFormatException e) {
                    // Unparsable text changes nothing: the row keeps its previous values.
                    break;
                }
                item.PogRToCode(pogr);
                // The field is rewritten from the stored code, so the user sees the value after it
                // went through the code conversion, not the raw typed number.
                etPogR.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogR() * 1000));
                break;
            case R.id.et_cable_item_pogc:
                try {
                    pogc = Double.parseDouble(etPogC.getText().toString()) / 1000 / 1000000000;
                } catch (NumberFormatException e) {
                    break;
                }
                item.PogCToCode(pogc);
                etPogC.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogC() * 1E09 * 1000.0));
                break;
        }


        // Returning false leaves the key press to the default editor handling.
        return false;
    }

    /**
     * Задание текущей редактируемой секции в диалоге
     *
     * @param item секция магистрали, которую будем редактировать
     * @return ссылка на текущий диалог для функционального использования
     */
    public EditCableItemDlg setCableItem(XTDR.ICableItem item) {
        this.item = item;
        //в случае нажатия операции ОТМЕНА необходимо вернуть исходное значение
        tempItem = item.cloneItem();
        return this;
    }

    /**
     * задаем обработчик событий на закрытие диалога редактирования секции
     *
     * @param listener обработчик события
     * @return ссылку на текущий диалог для функционального использования
     */
    public EditCableItemDlg setOnEditCableItemDlgListener(OnEditCableItemDlgListener listener) {
        this.listener = listener;
        return this;
    }

}
