package ru.dalbefen.reidmobile;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Implemented by preview fragments. Both setters return the fragment so calls can be chained.
 */
public interface FilePreviewInterface {	
	/**Установка для фрагмента XTDR конфигурации предпросмотра					
	 * @param newxtdr XTDR конфигурация для предпросмотра. Если null - предпросмотр содержит надпись.
	 * @return this object 
	 */
	public Fragment setXTDR(XTDR newxtdr);
	/**установка обратного вызова при нажатии на клавишу выбора контента
	 * @param listener OnClickListener
	 * @return this object
	 */
	public Fragment setOnContentSelectListener(View.OnClickListener listener);
}
