package ru.dalbefen.reidmobile;

import android.os.Handler;

import java.util.ArrayList;

/**
 * LocalFSFrag indexes getCurDirectoryFileList() by the position passed to onFileSelect, so the
 * list order must match the displayed order.
 */
public interface OnDiskDriverHandleListener {
	/**
	 * These codes lie outside the 0 to 8 codes LocalFSFrag.handleMessage switches on, so that
	 * handler ignores them.
	 */
	public static final int  HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE = 101,
							 HMSG_DISK_DRIVER_ACCESS_DENIED = 102,
							 HMSG_DISK_DRIVER_NOT_NEED_CHANGE_DIR = 103;
	
	/**
	 * Возвращает ссылку на ArrayList<FileListItemInfo> текущего каталога
	 * 
	 * @return ссылка на ArrayList<FileListItemInfo> текущего каталога
	 */
	public ArrayList<FileListItemInfo> getCurDirectoryFileList();
	
	/**
	 * Формирует текущую директорию просмотра на основании переданного имени
	 * каталога. Если в каталоге имеются файлы подходящие под требования,
	 * то они сортируются и по готовности отсылается сообщение HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE
	 *
	 * @param dirName имя директории
	 * @param callback хэндлер, который получить отпыет о выполнении
	 */
	public void changeDirIn(String dirName, Handler callback);
	
	/**
	 * Изменяет текущую директорию на более высокого уровня
	 */
	public void changeDirUp(Handler callback);
	
	/**
	 * Возвращате true если можно вернуться на предыдущий уровень каталогов
	 * 
	 * @return true если можно вернуться на предыдущий уровень каталогов
	 */
	public boolean canChangeUp();
	
	/**
	 * Возвращает путь последней части (текущей) директории
	 */
	public String getCurPath();
	
	/**
	 * Возвращает полный путь
	 * 
	 * @return полный путь
	 */
	public String getFullPath();
	
	public boolean isAccessable();
}
