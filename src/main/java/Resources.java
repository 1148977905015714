import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Resources.java
 *
 * Чтение пакета ресурсов приложения
 *
 */

public final class Resources {
	
	// Разделитель записей пакета
	private static byte[] markers;
	
	// Путь к пакету в ресурсах
	private static String path;
	
	// Содержимое пакета
	private static byte[] cache;
	
	/**
	 * Задание разделителя записей
	 * 
	 * @param bytes Байты разделителя
	 */
	public static void loadMarkers( byte[] bytes ) {
		
		// Сохраняем
		markers = bytes;
		
	}
	
	/**
	 * Задание пути к пакету
	 * 
	 * @param bytes Байты пути, по байту на символ
	 */
	public static void loadPaths( byte[] bytes ) {
		
		// Сохраняем
		path = new String( bytes );
		
	}
	
	/**
	 * Загрузка изображения из пакета
	 * 
	 * @param index Номер записи
	 * @return Изображение
	 */
	public static Image loadFrame( int index ) {
		
		// Получаем запись
		byte[] entry = loadEntry( index );
		
		// Создаем изображение
		return Image.createImage( entry, 0, entry.length );
		
	}
	
	/**
	 * Загрузка строки из пакета
	 * 
	 * @param index Номер записи
	 * @return Строка, по символу на байт
	 */
	public static String loadString( int index ) {
		
		// Создаем строку
		return new String( loadEntry( index ) );
		
	}
	
	/**
	 * Освобождение прочитанного пакета
	 */
	public static void clearCache( ) {
		
		// Отпускаем
		cache = null;
		
		// Кликаем GC
		System.gc( );
		
	}
	
	/**
	 * Получение записи пакета; записи разделены маркером и пронумерованы с нуля
	 * 
	 * @param index Номер записи
	 * @return Байты записи
	 */
	private static byte[] loadEntry( int index ) {
		
		// Пакет считывается один раз
		if( cache == null ) readAll( );
		
		// Начало и конец текущей записи
		int start = 0;
		int end = find( start );
		
		// Пропускаем предыдущие записи
		for( int i = 0; i < index; i++ ) {
			
			start = end + markers.length;
			end = find( start );
			
		}
		
		// Копируем запись
		byte[] entry = new byte[end - start];
		System.arraycopy( cache, start, entry, 0, entry.length );
		
		// Возвращаем
		return entry;
		
	}
	
	/**
	 * Поиск маркера
	 * 
	 * @param from Позиция начала поиска
	 * @return Позиция маркера, либо конец пакета
	 */
	private static int find( int from ) {
		
		// Проверяем каждую позицию
		for( int i = from; i <= cache.length - markers.length; i++ ) {
			
			int j = 0;
			
			// Сравниваем байты
			while( j < markers.length && cache[i + j] == markers[j] ) j++;
			
			// Нашли
			if( j == markers.length ) return i;
			
		}
		
		// Последняя запись идет до конца пакета
		return cache.length;
		
	}
	
	/**
	 * Считывание всего пакета
	 */
	private static void readAll( ) {
		
		// Поток пакета
		InputStream stream = NDGE.midlet.getClass( ).getResourceAsStream( path );
		
		// Буферы
		byte[] b = new byte[2048];
		ByteArrayOutputStream bs = new ByteArrayOutputStream( );
		int ln;
		
		// Пытаемся его считать
		try {
			
			// Считываем
			while( ( ln = stream.read( b ) ) > 0 ) bs.write( b, 0, ln );
			
			// Закрываем
			stream.close( );
			
		} catch( Exception e ) { }
		
		// Сохраняем
		cache = bs.toByteArray( );
		
	}
	
}
