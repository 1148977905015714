import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * LineReader.java
 *
 * Класс для чтения строк документа
 *
 */

public final class LineReader implements Runnable {
	
	// HTTP-соединение
	private HttpConnection connection;
	
	// Указатель на поток
	private InputStream stream;
	
	// Флаг достижения конца текста
	private boolean eof = false;
	
	// Текущая позиция в тексте
	private int position = 0;
	
	// Текущий индекс в ключевом буфере
	private int keyIndex = 0;
	
	// Текущее состояние потока
	private volatile int state = 0;
	
	// Размер считывающего буфера
	private int bufferSize = 2048;
	
	// Текст документа
	private String content;
	
	// Текущий URL
	private String url;
	
	/**
	 * Конструктор для открытия потока на считывание
	 * 
	 * @param url Адрес файла, либо путь к ресурсу
	 * @param comment Открыть комментарии к документу или текст
	 */
	public LineReader( String url, boolean comment ) {
		
		// Пустое содержимое
		content = new String( );
		
		// Если мы запросили комментарии
		if( comment ) {
			
			// Сохраняем данные
			content = CommentClient.fetchComments( url );
			
			// Выходим
			return;
			
		}
		
		// Проверяем адрес для ссылки
		if( !url.toLowerCase( ).startsWith( "http://" ) ) {
			
			// Считываем файл из ресурсов
			try {
				
				// Пытаемся загрузить файл
				stream = NDGE.midlet.getClass( ).getResourceAsStream( url );
				
			} catch( Exception e ) {
				
				// Ошибка
				e.getMessage( );
				
			}
			
		} else {
			
			// Сохраняем url
			this.url = url;
			
			// Создаем поток для соединения
			Thread thread = new Thread( this );
			
			// Запускаем соединение
			thread.start( );
			
			// А сами приостамливаем главный поток
			try {
				
				// Пока соединение не будет установлено, у нас будет спать поток
				while( state == 0 ) {
					
					// Ждем
					Thread.sleep( 1 );
					
				}
				
			} catch( InterruptedException e ) { }
			
		}
		
		// Считываем ключ дешифровки из начала потока
		try {
			
			// Загоняем
			stream.read( Ui.buffer, 0, Ui.buffer.length );
			
		} catch( Exception e ) { }
		
		// Теперь считываем
		readAll( );
		
		// Декодируем
		decrypt( );
		
	}
	
	/**
	 * Метод получения состояния потока
	 * 
	 * @return Состояние текущего потока
	 */
	public final boolean isEof( ) {
		
		// Возвращаем состояние
		return eof;
		
	}
	
	/**
	 * Считывание всего потока
	 */
	private void readAll( ) {
		
		// Размер считываемого блока
		byte[] b = new byte[bufferSize];
		
		int ln = 0x00;
		
		// Everything after the key bytes the constructor read is collected in memory before
		// decrypt runs.
		ByteArrayOutputStream bs = new ByteArrayOutputStream( );
		
		// Пытаемся его считать
		try {
			
			// Считываем
			while( ( ln = stream.read( b ) ) > 0 ) bs.write( b, 0, ln );
			
			// Закрываем
			stream.close( );
			
			// Сбрасываем буфер
			bs.flush( );
			
		} catch( Exception e ) { }
		
		// The bytes become a String in the platform default encoding. If reading failed partway,
		// content holds only what was read before the failure.
		content = new String( bs.toByteArray( ) );
		
		try {
			
			bs.close( );
			
			// Соединение закрывается после чтения его потока
			if( connection != null ) connection.close( );
			
		} catch( IOException e ) { }
		
		System.gc( );
		
	}
	
	/**
	 * Чтение строки
	 * 
	 * @return Текущая считанная строка
	 */
	public final String readLine( ) {
		
		// Сначала ищем символ 0x0D
		int index1 = content.indexOf( 0x0D, position );
		
		// Потом ищем символ 0x0A
		int index2 = content.indexOf( 0x0A, position );
		int index = 0;
		
		// Рассматриваем все случаи, с которым мы можем столкнуться при разборе двух символов
		if( index1 == -1 ) index1 = content.length( );
		
		// The line ends at whichever of the next CR or LF comes first, or at the end of content if
		// neither remains.
		if( ( index2 != -1 ) && ( index2 < index1 ) ) {
			
			// Если 0x0d идет вслед за 0x0a
			if( ( ( index1 == -1 ) ) || ( ( index1 + 1 ) != index2 ) ) {
				
				// Безопасное разделение
				index1 = index2;
				
			}
			
		}
		
		// Пустая строка
		String subString = new String( );
		
		// Если index1 <= position, то строка пустая
		if( position < index1 ) subString = content.substring( position, index1 );
		
		// Ищем новую позицию
		index = index1 + 1;
		
		// Назначаем позицию для считывания
		position = index;
		
		// eof is set once position reaches length - 1, the index of the last character, not only
		// once it passes the end.
		if( position >= ( content.length( ) - 1 ) ) eof = true;
		else {
			
			// A single LF right after the terminator is skipped, so a CRLF pair ends one line, not
			// two.
			if( ( content.charAt( index ) ) == 0x0A ) {
				
				position++;
				
				if( position >= ( content.length( ) - 1 ) ) eof = true;
				
			}
			
		}
		
		// Возвращаем строку
		return subString;
		
	}
	
	/**
	 * Метод дешифровки данных
	 */
	private void decrypt( ) {
		
		// Получаем содержимое в байтах
		byte[] cByte = content.getBytes( );
		
		// Если документ не пустой
		if( cByte.length > 0 ) {
			
			// Индекс байта ключа
			int index;
			
			// Дешифруем документ
			for( int i = 0; i < cByte.length; i++ ) {
				
				// Получаем текущий индекс сдвига в диапазоне массива Ui.buffer
				index = keyIndex = keyIndex < Ui.buffer.length - 1 ? keyIndex + 1 : 1;
				
				// Комбинируем байты
				cByte[i] = ( byte )TextCodec.combineKey( cByte[i], index );
				
			}
			
			// Возвращаем текст
			content = new String( cByte );
			
		}
		
	}
	
	/**
	 * Освобождение ресурсов
	 */
	public final void release( ) {
		
		// Очищаем и отпускаем
		stream = null;
		// readLine must not be called after release, since content is now null.
		content = null;
		
		// Кликаем GC
		System.gc( );
		
	}
	
	/**
	 * Метод запуска
	 */
	public final void run( ) {
		
		// Пытаемся присоединиться к сети
		try {
			
			// Получаем указатель на соединение
			connection = ( HttpConnection )Connector.open( url, Connector.READ_WRITE, true );
			
			// HTTP код ответа
			int rc;
			
			// Получаем HTTP-код ответа
			if( ( rc = connection.getResponseCode( ) ) != HttpConnection.HTTP_OK ) state = -2;
			else {
				
				// stream is assigned before state changes. The constructor polls state, so it
				// reads stream only once state is no longer 0.
				stream = connection.openInputStream( );
				
				// Если все окей, то ставим статус на 1
				state = 1;
				
			}
			
			// The connection stays open here: stream, opened from it, is read and closed later by
			// readAll, which then closes the connection.
			System.gc( );
			
		} catch( Exception e ) {
			
			// Ошибка
			state = -1;
			
		}
		
	}
	
}
