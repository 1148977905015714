import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Static navigation state. paths and titles form a stack that grows by one entry on each openPage
 * call. history holds the selected index for each menu choice, so the cursor can be restored on
 * return.
 */
public final class PageNavigator {
	private static String[] paths;		//Пути к текущим страницам (стек)
	private static String[] titles;		//Заголовки текущих страниц
	private static String[] items;		//Пути к текущим пунктам меню/текстам
	private static int[] history;		//История перехода по меню/текстам
	
	public static ListCanvas currentMenu;	//Текущее главное меню
	public static TextCanvas currentText;	//Текущий текст
	
	private static long soundPosition;	//Позиция звука
	
	private static boolean linksShown;		//Отображение ссылок
	private static boolean settingsShown;	//Отображение настроек
	
	public static String currentPath;		//Текущий путь к загружаемому контенту
	
	//Сброс параметров класса
	public static void reset() {
		soundPosition = -1;
		
		linksShown = false;
		settingsShown = false;
	}
	
	//Текущий пункт является текстом?
	public static boolean isTextItem(int index) {
		if (items[index].toLowerCase().endsWith(".txt"))
			return true;
		else
			return false;
	}
	
	//Показать ссылки текущей страницы?
	public static boolean isLinksShown() {
		return linksShown;
	}
	
	//Показать каталог настроек?
	public static boolean isSettingsShown() {
		return settingsShown;
	}
	
	//Открыть страницу:
	//title - заголовок
	//path - путь к файлу каталога страницы
	//selected - выделенный при возврате пункт
	public static void openPage(String title,
								String path,
								int selected) {
		if (paths == null) paths = new String[0];
		if (titles == null) titles = new String[0];
		
		String[] tmpPaths = new String[paths.length + 1];
		String[] tmpTitles = new String[titles.length + 1];
		System.arraycopy(paths, 0, tmpPaths, 0, paths.length);
		System.arraycopy(titles, 0, tmpTitles, 0, titles.length);
		
		tmpTitles[tmpTitles.length - 1] = title;
		tmpPaths[tmpPaths.length - 1] = path;
		
		paths = tmpPaths;
		titles = tmpTitles;
		
		items = new String[0];
		
		Vector menuEntries = new Vector();
		Vector menuItems = new Vector();
		
		String line1 = new String();
		String line2 = new String();
		Image top = null;
		
		//Чтение каталога
		LineReader reader = new LineReader(path, false);
		
		//Проход по парам строк
		while (true) {
			//Чтение первой строки
			line1 = reader.readLine();
			// Reading stops at end of file on an empty line. A final name line with no path line
			// after it is dropped.
			if (reader.isEof() && line1.length() == 0) break;
			line1 = TextCodec.decodeText(line1, Ui.buffer[0]);
			
			//Чтение второй строки
			line2 = reader.readLine();
			if (reader.isEof() && line2.length() == 0) break;
			line2 = TextCodec.decodeText(line2, Ui.buffer[0]);
			
			//Если первая строка - [img], то вторая содержит
			//путь к изображению для верхней части списка
			if (line1.toLowerCase().equals("[img]")) {
				top = MediaUtil.loadImage("/img/" + line2);
				
				if (MediaUtil.getStatus() == -1)
					top = null;
			}
			//Иначе - пункт меню: название и путь
			else {
				menuEntries.addElement(line1);
				menuItems.addElement(line2);
			}
		}
		//Освобождение памяти
		reader.release();
		
		String[] tmpEntries = new String[menuEntries.size()];
		menuEntries.copyInto(tmpEntries);
		items = new String[menuItems.size()];
		menuItems.copyInto(items);
		
		System.gc();
		
		// The first page in the stack gets "Выход" on its soft key; deeper pages get "Назад".
		currentMenu = new ListCanvas(title, (paths.length > 1 ? "Назад" : "Выход"), tmpEntries, top, selected);
		NDGE.display.setCurrent(currentMenu);
	}
	
	//Показать список ссылок
	public static void showLinks(String[] urls) {
		linksShown = true;
		currentMenu = new ListCanvas("Ссылки", "Назад", urls, null, 0);
		NDGE.display.setCurrent(currentMenu);
	}
	
	//Открыть форму для добавления комментария
	public static void showCommentForm() {
		NDGE.comment = new Form("Добавить комментарий");
		NDGE.ok = new Command("Добавить", Command.OK, 0);
		NDGE.back = new Command("Назад", Command.BACK, 1);
		NDGE.name = new TextField("Имя", "Гость", 25, TextField.ANY);
		NDGE.text = new TextField("Комментарий", "", 500, TextField.ANY);
		NDGE.comment.addCommand(NDGE.ok);
		NDGE.comment.addCommand(NDGE.back);
		NDGE.comment.append(NDGE.name);
		NDGE.comment.append(NDGE.text);
		
		NDGE.comment.setCommandListener(NDGE.midlet);
		NDGE.display.setCurrent(NDGE.comment);
	}
	
	//Строки каталога настроек
	private static String[] settingsItems() {
		String[] tmpItems = new String[5];
		tmpItems[0] = Ui.settingLabels[0] + (Ui.settings[0] == 1 ? "Вкл" : "Выкл");
		tmpItems[1] = Ui.settingLabels[1] + Integer.toString(Ui.settings[1]) + "%";
		tmpItems[2] = Ui.settingLabels[2] + (Ui.settings[2] == 1 ? "Вкл" : "Выкл");
		tmpItems[3] = Ui.settingLabels[3] + Integer.toString(Ui.settings[3]) + "%";
		tmpItems[4] = Ui.settingLabels[4] + (Ui.settings[4] == 1 ? "Вкл" : "Выкл");
		return tmpItems;
	}
	
	//Выполнить действие для выбранного пункта меню
	public static boolean selectItem(String title,	//Заголовок страницы
									 int selected)	//Выбранный пункт
	{
		boolean screenChanged = true;
		String tmpItems[];
		
		//Показан список ссылок
		if (linksShown) {
			// The selected row indexes currentText.links, so the labels passed to showLinks must
			// be in the same order.
			NDGE.urlString = currentText.links[selected];
			NDGE.urlBox = new TextBox(null, NDGE.urlString, NDGE.urlString.length(), 0);
			NDGE.ok = new Command("Перейти", Command.OK, 0);
			NDGE.back = new Command("Назад", Command.BACK, 1);
			NDGE.urlBox.addCommand(NDGE.ok);
			NDGE.urlBox.addCommand(NDGE.back);
			
			NDGE.display.setCurrent(NDGE.urlBox);
			NDGE.urlBox.setCommandListener(NDGE.midlet);
			screenChanged = false;
		}
		
		//Это каталог настроек
		else if (settingsShown) {
			switch (selected) {
				case 0: //ВКЛ/ВЫКЛ музыка
					Ui.settings[selected] = (Ui.settings[selected] == 1 ? 0 : 1);
					break;
				case 2: //ВКЛ/ВЫКЛ постоянная подсветка
					Ui.settings[selected] = (Ui.settings[selected] == 1 ? 0 : 1);
					break;
				case 4: //ВКЛ/ВЫКЛ фоновая картинка
					Ui.settings[selected] = (Ui.settings[selected] == 1 ? 0 : 1);
					break;
				case 1: //Смена уровня громкости музыки
				case 3: //Смена яркости подсветки
					// Volume steps by 20 and wraps: from 0 it goes 20, 40, 60, 80, 100, then back
					// to 0.
					int progress = Ui.settings[selected];
					if (progress < 100)
						progress += 20;
					else if (progress == 100)
						progress = 0;
					Ui.settings[selected] = progress;
					break;
			}
			
			//Вспомогательные действия
			switch (selected) {
				case 0: //ВКЛ/ВЫКЛ музыка
					// Ui.musicEnabled follows the music switch: it is true only while setting 0 is
					// 1. Volume changes and [mus] tags take effect only while it is true.
					Ui.musicEnabled = (Ui.settings[selected] == 1);
					switch (Ui.settings[selected]) {
						case 0: //ВЫКЛ
							// The position is saved before stopping so that switching music back
							// on resumes from it. A value of -1 means no position is saved.
							soundPosition = MediaUtil.getPosition();
							MediaUtil.stopPlayback();
							MediaUtil.closePlayer();
							break;
						case 1: //ВКЛ
							MediaUtil.stopPlayback();
							MediaUtil.closePlayer();
							MediaUtil.loadSound("/snd/" + Ui.musicFile);
							MediaUtil.setPosition(soundPosition);
							MediaUtil.startPlayback();
							
							soundPosition = -1;
							break;
					}
					break;
				case 1: //Смена уровня громкости музыки
					if (Ui.musicEnabled)
						MediaUtil.setVolume(Ui.settings[selected]);
					break;
				case 4: //ВКЛ/ВЫКЛ фоновая картинка
					switch (Ui.settings[selected]) {
						case 0: //Цвет фона
							Ui.backgroundImage = null;
							Ui.backgroundImageLandscape = null;
							break;
						case 1: //Картинка
							// Width and height are taken in portrait orientation. The rotated
							// image is scaled to the swapped size.
							int targetWidth = (Ui.landscape ? Ui.screenHeight : Ui.screenWidth);
							int targetHeight = (Ui.landscape ? Ui.screenWidth : Ui.screenHeight);
							Ui.backgroundImage = MediaUtil.loadImage("/img/background.png");
							if (Ui.backgroundImage.getWidth() != targetWidth
								| Ui.backgroundImage.getHeight() != targetHeight)
							{
								Ui.backgroundImage = MediaUtil.scaleImage(Ui.backgroundImage,
																		  targetWidth,
					   													  targetHeight);
							}
							Ui.backgroundImageLandscape = MediaUtil.loadImage("/img/background_rotate.png");
							if (Ui.backgroundImageLandscape.getWidth() != targetHeight
									| Ui.backgroundImageLandscape.getHeight() != targetWidth)
							{
								Ui.backgroundImageLandscape = MediaUtil.scaleImage(Ui.backgroundImageLandscape,
										  										   targetHeight,
										  										   targetWidth);
							}
							break;
					}
					Ui.palette[16] = Ui.settings[selected];
					break;
			}
			tmpItems = settingsItems();
			
			currentMenu.setItems(tmpItems);
			
			screenChanged = false;
		}
		
		else {
			//Сохранение в истории
			if (history == null) history = new int[0];
			int[] tmpHistory = new int[history.length + 1];
			
			System.arraycopy(history, 0, tmpHistory, 0, history.length);
			
			tmpHistory[tmpHistory.length - 1] = selected;
			//Пункт выхода не сохраняется: goBack восстановит курсор по записи родителя
			if (!items[selected].toLowerCase().equals("[exit]"))
				history = tmpHistory;
			
			//Это пункт выхода
			if (items[selected].toLowerCase().equals("[exit]"))
				screenChanged = false;
			
			//Это ссылка на каталог настроек
			else if (items[selected].toLowerCase().equals("[settings]")) {
				settingsShown = true;
				
				tmpItems = settingsItems();
				
				currentMenu = new ListCanvas("Настройки", "Назад", tmpItems, null, 0);
				NDGE.display.setCurrent(currentMenu);
			}
			
			//Это ссылка на комментарии
			else if (items[selected].toLowerCase().startsWith("[comment")) {
				currentText = null;
				System.gc();
				
				// Skips the 9-character "[comment" prefix plus one separator character, up to the
				// last ']'. "[comment:abc]" gives "abc". The item must have a ']' at index 9 or
				// later.
				String targetPath = items[selected].substring(9, items[selected].lastIndexOf(']'));
				
				loadDocument(title, targetPath, true);
			}
			
			else if (items[selected].toLowerCase().endsWith(".txt")) {
				currentText = null;
				System.gc();
				
				loadDocument(title,
							 (items[selected].toLowerCase().startsWith("http://") ? "" : "/txt/") +
							 items[selected],
							 false);
			}
			
			//ЗАПИСЬ ПОДМЕНЮ
			else if (items[selected].toLowerCase().endsWith(".mnu")) {
				currentMenu = null;
				System.gc();
				
				openPage(title,
						 (items[selected].toLowerCase().startsWith("http://") ? "" : "/mnu/") +	//Сетевой путь используется без префикса
						 items[selected],
						 0);
			}
		}
		
		return screenChanged;
	}
	
	//Подняться по иерархии меню/текстов
	public static boolean goBack(boolean menu) {
		boolean screenChanged = true;
		
		if (linksShown && menu) {
			NDGE.display.setCurrent(currentText);
			linksShown = false;
			currentMenu = null;
		}
		
		//Это настройки
		else if (settingsShown && menu) {
			Ui.saveSettings();
			settingsShown = false;
			
			// openPage pushes the page again, so its path, title and history entry are popped here
			// first. Otherwise each visit to the settings would grow the stacks.
			String title = titles[titles.length - 1];
			String path = paths[paths.length - 1];
			int selected = history[history.length - 1];
			
			String[] tmpPaths = new String[paths.length - 1];
			String[] tmpTitles = new String[titles.length - 1];
			int[] tmpHistory = new int[history.length - 1];
			
			System.arraycopy(paths, 0, tmpPaths, 0, tmpPaths.length);
			System.arraycopy(titles, 0, tmpTitles, 0, tmpTitles.length);
			System.arraycopy(history, 0, tmpHistory, 0, tmpHistory.length);
			
			paths = tmpPaths;
			titles = tmpTitles;
			history = tmpHistory;
			
			openPage(title, path, selected);
		}
		
		else if (paths == null | titles == null | (paths.length <= 1 && menu) | (titles.length <= 1 && menu)) {
			try {
				PromptCanvas prompt = new PromptCanvas("Выйти из приложения?", true);
				NDGE.display.setCurrent(prompt);
				//Ожидание ответа: 0 - нет ответа, 1 - выход, 2 - отмена
				while (prompt.getChoice() == 0)
					Thread.sleep(1);
				
				if (prompt.getChoice() == 1)
					NDGE.midlet.destroyApp(true);
				else if (prompt.getChoice() == 2) {
					screenChanged = false;
					
					NDGE.display.setCurrent(currentMenu);
				}
				System.gc();
				
			} catch (Exception e) {}
		}
		
		else {
			// From a menu, the top entry is the page being left, so the one below it is reopened.
			// From a text, loadDocument never pushes, so the top entry is the page that opened the
			// text. The chosen entry is then dropped because openPage pushes it again. With stack
			// [A,B], a menu back opens A and leaves [A]; a text back opens B and leaves [A,B].
			String title = titles[titles.length - (menu ? 2 : 1)];
			String path = paths[paths.length - (menu ? 2 : 1)];
			
			String[] tmpPaths = new String[paths.length - (menu ? 2 : 1)];
			String[] tmpTitles = new String[titles.length - (menu ? 2 : 1)];
			
			System.arraycopy(paths, 0, tmpPaths, 0, tmpPaths.length);
			System.arraycopy(titles, 0, tmpTitles, 0, tmpTitles.length);
			
			paths = tmpPaths;
			titles = tmpTitles;
			
			if (!menu) {
				linksShown = false;
				currentText = null;
				
				//Возвращаем звук музыки
				if (Ui.musicEnabled && soundPosition != -1) {
					MediaUtil.stopPlayback();
					MediaUtil.closePlayer();
					MediaUtil.loadSound("/snd/" + Ui.musicFile);
					MediaUtil.setPosition(soundPosition);
					MediaUtil.startPlayback();
					
					soundPosition = -1;
				}
			} else
				currentMenu = null;
			
			int selected = 0;
			
			// Restores the cursor on the page being reopened; with no history, the first item is
			// selected.
			if (history != null) {
				selected = history[history.length - 1];
				
				int[] tmpHistory = new int[history.length - 1];
				System.arraycopy(history, 0, tmpHistory, 0, tmpHistory.length);
				
				history = tmpHistory;
			}
			
			System.gc();
			
			openPage(title, path, selected);
		}
		
		return screenChanged;
	}
	
	//Загрузка текста
	public static void loadDocument(String title,
									String path, //Путь к загружаемому файлу
									boolean load)
	{
		String line = new String();
		
		Vector markers = new Vector();
		Vector links = new Vector();
		Vector inlineImages = new Vector();
		
		String temp = new String();
		Image tmpImage = null;
		
		int imagesCount = 0;
		
		//При загрузке запоминается путь к контенту
		if (load) currentPath = path;
		
		//Чтение текста
		LineReader reader = new LineReader(path, load);
		
		//Проход по строкам
		while (true) {
			//Чтение строки
			line = reader.readLine();
			if (reader.isEof() && line.length() == 0) break;
			
			//Картинка
			if (line.trim().toLowerCase().equals("[img]")) {
				// If the image fails to load, the line is skipped with no marker, so marker
				// numbers stay equal to indexes in tmpImages.
				tmpImage = MediaUtil.loadImage("/img/" + TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
				if (MediaUtil.getStatus() == -1) continue;
				
				inlineImages.addElement(tmpImage);
				
				//Если в тексте есть изображение, то вместо него
				//вставим маркер
				line = "[IMG " + Integer.toString(imagesCount) + "]";
				imagesCount++;
			}
			
			//Фоновая музыка
			else if (line.trim().toLowerCase().equals("[mus]")) {
				// The file name line is read even when music is off, so it is not shown as text.
				if (Ui.musicEnabled) {
					soundPosition = MediaUtil.getPosition();
					MediaUtil.stopPlayback();
					MediaUtil.closePlayer();
					MediaUtil.loadSound("/snd/" + TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
					MediaUtil.startPlayback();
				} else
					reader.readLine();
				continue;
			}
			
			//Ссылки
			else if (line.trim().toLowerCase().equals("[url]")) {
				// [url] ends the text. Every remaining line is read in marker and link pairs until
				// end of file.
				do {
					markers.addElement(TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
					links.addElement(TextCodec.decodeText(reader.readLine(), Ui.buffer[0]));
				} while (!reader.isEof());
				break;
			}
			
			//Текст
			temp += TextCodec.decodeText(line, Ui.buffer[0]) + '\r';
		}
		
		reader.release();
		
		String[] tmpMarkers = new String[markers.size()];
		markers.copyInto(tmpMarkers);
		String[] tmpLinks = new String[links.size()];
		links.copyInto(tmpLinks);
		Image[] tmpImages = new Image[inlineImages.size()];
		inlineImages.copyInto(tmpImages);
		
		currentText = new TextCanvas(title, temp, tmpLinks, tmpMarkers, tmpImages, load);
		NDGE.display.setCurrent(currentText);
		
		System.gc();
	}
}
