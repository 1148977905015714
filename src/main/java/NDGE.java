import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/*
 * NDGE.java
 * 
 * Основной класс приложения
 * 
 */

public class NDGE extends MIDlet implements CommandListener {
	
	// Указатель на этот класс
	public static NDGE midlet;
	
	// Указатель на экран
	public static Display display;
	
	// URL
	public static TextBox urlBox;
	
	// Форма для комментариев
	public static Form comment;
	
	// Поля формы для комментариев
	public static TextField name;
	public static TextField text;
	
	// Команды приложения
	public static Command ok;
	/**
	 * ok and back are shared by the URL box and the comment form. commandAction tells the screens
	 * apart by the displayable, and the back paths set both commands to null, so whoever builds a
	 * screen must create fresh commands.
	 */
	public static Command back;
	
	// URL для перехода
	public static String urlString;
	
	/**
	 * Конструктор класса
	 */
	public NDGE( ) {
		
		// Сохраняем указатель на этот объект
		midlet = this;
		
	}
	
	/**
	 * Запуск приложения
	 */
	public void startApp( ) {
		
		// Получаем указатель на экран
		display = Display.getDisplay( this );
		
		// Переходим к заставке
		display.setCurrent( new SplashScreen( ) );
		
	}
	
	/**
	 * Приостанавливаем приложение
	 */
	public void pauseApp( ) {
		
	}
	
	/**
	 * Уничтожаем приложение
	 */
	public void destroyApp( boolean uncond ) {
		
		// With uncond false nothing happens and notifyDestroyed is not called, so the MIDlet keeps
		// running.
		if( uncond ) {
			
			// Посылаем уведомление
			this.notifyDestroyed( );
			
		}
		
	}
	
	// Событие на элементе управления
	public void commandAction( Command command, Displayable disp ) {
		
		// Урл для перехода
		if( disp == urlBox ) {
			
			// Переходим по введенному адресу
			if( command == ok ) {
				
				// Пытаемся перейти по адресу
				try {
					
					// Переходим
					midlet.platformRequest( urlString );
					
				} catch( ConnectionNotFoundException e ) {
					
					// Ошибку не отовображаем
				}
				
			} else if( command == back ) {
				
				// Возвращаем меню
				display.setCurrent( PageNavigator.currentMenu );
				
				// Обнуляем переменные
				urlBox = null;
				// Once urlBox is null, a later event from that box no longer matches disp ==
				// urlBox, so the box must be rebuilt before it is shown again.
				ok = null;
				back = null;
				System.gc( );
				
			}
			
		} else if( disp == comment ) {
			
			// Вставляем введенные данные
			if( command == ok ) {
				
				// Если все поля заполнены
				if( ( name.getString( ).length( ) > 0 ) && ( text.getString( ).length( ) > 0 ) ) {
					
					// Вставляем комментарий
					CommentClient.postComment( PageNavigator.currentPath, name.getString( ), text.getString( ) );
					
					// Перегружаем комментарии
					PageNavigator.loadDocument( PageNavigator.currentText.title, PageNavigator.currentPath, true );
					
				} else {
					
					// Пустое поле: форма остается на экране
					return;
					
				}
				
			} else if( command == back ) {
				
				// Возвращаем текст
				display.setCurrent( PageNavigator.currentText );
				PageNavigator.currentText.startThread( );
				
			}
			
			// Обнуялем переменные
			comment = null;
			// This runs after back, and after ok once a comment was posted; an empty field returns
			// above and leaves the form working. The form, its fields and the commands must all be
			// rebuilt before the form is shown again.
			ok = null;
			back = null;
			name = null;
			text = null;
			System.gc( );
			
		}
		
	}
	
}
