import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * CommentClient.java
 * 
 * Комментарии :)
 * 
 */

public final class CommentClient {
	
    // Константы для вырезания
	private final static String []markers = { "[ndge]", "[/ndge]" };
	
	// User-Agent для использования
	public static String userAgent;
	
	/**
	 * URL-кодирование текста
	 * 
	 * @param s Кодируемый текст
	 * @return Закодированный текст
	 */
	private static String urlEncode( String s ) {
		
		// Получаем длину текста
		int length = s.length( );
		
		// Начало текущего фрагмента
		int start = 0;
		
		// Получаем текущую позицию
		int pos = 0;
		
		// Закодированная строка
		StringBuffer s2 = new StringBuffer( length );
		
		// Кодируем
		while( true ) {
			while( pos < length && isUnreserved( s.charAt( pos ) ) ) pos++;
			// Copies the run of unreserved characters unchanged; start marks where that run began.
			s2.append( s.substring(start, pos) );
			if( pos >= length ) break;
			// A space becomes '+', the form encoding, not %20.
			if( s.charAt( pos ) == ' ' ) {
				s2.append( '+' );
				pos++;
			} else {
				start = pos;
				// Collects the run of characters that are neither space nor unreserved and encodes
				// them together. A character that getBytes turns into several bytes gets one %XX
				// per byte.
				for( char c; pos < length && ( c = s.charAt( pos ) ) != ' ' && !isUnreserved( c ); pos++ );
				byte[] bb = s.substring( start, pos ).getBytes( );
				for( int i=0; i < bb.length; i++ ) {
					s2.append( '%' );
					byte b = bb[i];
					// b is signed, so the nibbles are masked before indexing; for b = (byte)0xD0
					// this appends "D0". As a whole, "a b&" becomes "a+b%26".
					s2.append( "0123456789ABCDEF".charAt( ( b & 0xF0 ) >> 4 ) );
					s2.append( "0123456789ABCDEF".charAt( b & 0x0F ) );
				}
			}
			// Both branches leave pos at the next unprocessed character, so the next run starts
			// there.
			start = pos;
		}
		
		// Возвращаем закодированное значение строки
		return s2.toString( );
		
	}
	
	/**
	 * Проверка символа на безопасность
	 * 
	 * @param c символ
	 * @return true или false
	 */
	private static boolean isUnreserved( char c ) {
		
		// Если относится к таблице
		if( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*' ) {
			
			// То выходим
			return true;
			
		}
		
		// Выходим
		return false;
		
	}
	
    /**
     * Функция для постинга комментария
     * 
     * @param url URL на который посылаем запрос
     * @param name Имя автора
     * @param text Текст комментария
     */
	public static void postComment( String url, String name, String text ) {
		
		// Формируем полноценный адрес
		url = url.concat( "?act=addpost" );
		
		// URL-кодируем текст
		name = urlEncode( TextCodec.encodeText( name, 2 ) );
		// Both fields are first turned into UTF-8, one char per byte, then URL-encoded. encodeText
		// ignores the mode argument.
		text = urlEncode( TextCodec.encodeText( text, 2 ) );
		
		// Формируем POST -- запрос
		String pvt = "name=".concat( name ).concat( "&msg=" ).concat( text );
		
		// Соединение
		HttpConnection c = null;
		
		// Данные
		DataOutputStream os = null;
		DataInputStream is = null;
		
		// Байты послыаемых данных
		byte[] bc = pvt.getBytes( );
		
		// Открываем соединение
		try {
			
			// Открываем соединение
			c = (HttpConnection)Connector.open( url, Connector.READ_WRITE );
			
			// Задаем параметры
			c.setRequestMethod( HttpConnection.POST );
			// Headers are set before the body is written. getResponseCode ends the setup state,
			// after which they can no longer be changed.
			c.setRequestProperty( "User-Agent", userAgent );
			c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			c.setRequestProperty( "Content-Charset", "UTF-8" );
			// urlEncode output and the literal keys are all ASCII, so bc.length equals the
			// character count of pvt and matches the body written below.
			c.setRequestProperty( "Content-Length", Integer.toString( bc.length ) );
			
			// Отправляем данные
			os = c.openDataOutputStream( );
			os.write( bc );
			
			// Сбрасываем буфер
			os.flush( );
			
			// После отсылки смотрим на ответ с сервера
			
			// HTTP-код ответа
			int code = c.getResponseCode( );
			
			// Если сервер ответил ошибкой, выходим через закрытие потоков
			if( code != HttpConnection.HTTP_OK ) throw new IOException( );
			
			// Интересуют данные от сервера
			is = c.openDataInputStream( );
			
			// Переменные для чтения
			int read = 0x00;
			int buffer = 1024;
			byte [] bytes = new byte[buffer];
			// The reply is read to the end and then discarded. postComment reports neither the
			// reply nor any error to its caller.
			ByteArrayOutputStream bs = new ByteArrayOutputStream( );
			
			// Пытаемся их считать
			while( ( read = is.read( bytes ) ) > 0 ) bs.write( bytes, 0, read );
			
			// Сбрасываем буфер
			bs.flush( );
			
			// Закрываем
			bs.close( );
			
		} catch( IOException e ) { }
		
		// В конце
		
		// Закрываем исходящий поток
		if( os != null ) {
			
			// Пытаемся его закрыть
			try {
				
				// Закрываем его
				os.close( );
				
			} catch( IOException ie ) { }
			
		}
		
		// Теперь закрываем входящий поток
		if( is != null ) {
			
			// Пытаемся его закрыть
			try {
				
				// Закрываем
				is.close( );
				
			} catch( IOException ie ) { }
			
		}
		
		// И напоследок закрываем соединение
		if( c != null ) {
			
			// Пытаемся его закрыть
			try {
				
				// Streams are closed before the connection they came from.
				c.close( );
				
			} catch( IOException ie ) { }
			
		}
		
	}
	
	/**
	 * Получение комментариев
	 * 
	 * @param url URL документа
	 * @return Список комментариев
	 */
	public static String fetchComments( String url ) {
		
		// Формируем полноценный адрес
		url = url.concat( "?act=getcomments" );
		
		// Соединение
		HttpConnection c = null;
		
		// Данные
		DataInputStream is = null;
		
		// Результат
		String data = new String( );
		
		// Задаем первый байт ключевого буфера
		Ui.buffer[0] = 2;
		
		// Открываем соединение
		try {
			
			// Открываем соединение
			c = (HttpConnection)Connector.open( url, Connector.READ_WRITE );
			
			// Задаем параметры
			c.setRequestProperty( "User-Agent", userAgent );
			
			// Получаем поток данных
			is = c.openDataInputStream( );
			
			// HTTP-код ответа
			int code = c.getResponseCode( );
			
			// Если сервер ответил ошибкой, выходим через закрытие потоков
			if( code != HttpConnection.HTTP_OK ) throw new IOException( );
			
			// Переменные для чтения
			int read = 0x00;
			int buffer = 1024;
			byte[] bytes = new byte[buffer];
			// Reading stops when read returns 0 or -1.
			ByteArrayOutputStream bs = new ByteArrayOutputStream( );
			
			// Считываем данные
			while( ( read = is.read( bytes ) ) > 0 ) bs.write( bytes, 0, read );
			
			// Спустошаем буфер
			bs.flush( );
			
			// Преобразуем полученные данные в строку
			data = new String( bs.toByteArray( ) );
			
			// Вырезаем лишнее
			if( data.indexOf( markers[0] ) != -1 )
				data = data.substring( data.indexOf( markers[0] ) + markers[0].length( ) );
			
			// Keeps only the text between the first "[ndge]" and the first "[/ndge]" after it; a
			// missing marker leaves that end untouched. "x[ndge]abc[/ndge]y" gives "abc".
			if( data.indexOf( markers[1] ) != -1 )
				data = data.substring( 0, data.indexOf( markers[1] ) );
			
			// Закрываем поток данных
			bs.close( );
			
		} catch( IOException e ) { data = "Ошибка подключения"; }
		
		// В конце
		
		// Закрываем входящий поток
		if( is != null ) {
			
			// Пытаемся его закрыть
			try {
				
				// Закрываем
				is.close( );
				
			} catch( IOException ie ) { }
			
		}
		
		// И напоследок закрываем соединение
		if( c != null ) {
			
			// Пытаемся его закрыть
			try {
				
				// A read failure returns the same error text as a non-200 reply, so callers cannot
				// tell the two apart from the result.
				c.close( );
				
			} catch( IOException ie ) { }
			
		}
		
		// Возвращаем данные
		return data;
		
	}
	
}
