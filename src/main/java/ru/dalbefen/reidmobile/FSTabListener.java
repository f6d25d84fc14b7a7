package ru.dalbefen.reidmobile;

import android.support.v4.app.Fragment;

/**
 * Callbacks from the file system tab to its host: device connected, failed, user kept own data, or
 * link lost.
 */
public interface FSTabListener {

	/**Вызывается когда устройство подключено и готово к работе
	 * @param fragment вызывающий фрагмент
	 * @param xtdr XTDR конфигурация подключенного устройства
	 */
	public void onOperationComplite(Fragment fragment, XTDR xtdr);
	
	/**Вызывается, когда не удалось подключить устройство
	 * @param fragment вызывающий фрагмент
	 */
	public void onOperationFail(Fragment fragment);
	
	/**Вызывается если пользователь решил продолжить работу со своими данными
	 * @param fragment вызывающий фрагмент
	 * @param xtdr xtdrconfig
	 */
	public void onContentNeedOpen(Fragment fragment, XTDR xtdr);
	
	/**Разрыв связи, любая опера. с файлами стран и вернуть в исх.полож.
	 * 
	 */
	public void onFSTabConnectionLost();
	
	
}
