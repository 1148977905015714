/*
 * TextCodec.java
 * 
 * Кодировщик/декодировщик текста
 * 
 */

public final class TextCodec {
	
	/**
	 * Метод кодирования текста
	 * 
	 * @param text Кодируемый текст
	 * @param mode Тип кодирования
	 * @return Закодированный текст
	 */
	public static String encodeText( String text, int mode ) {
		
		// Заготовка для результата
		String result = new String( );
		
		// Кодируем текст в UTF-8
		String extCode = utf8Encode( text );
		
		// Выходим
		return extCode;
		
	}
	
	/**
	 * Метод декодирования текста
	 * 
	 * @param text Декодируемый текст
	 * @param mode Тип декодирования текста
	 * @return Декодированный текст
	 */
	public static String decodeText( String text, int mode ) {
		
		// Заготовка для результата
		String result = new String( ); 
		
		// В зависимости от выбранного метода кодирования
		switch( mode ) {
			
			// Декодирование из Windows-1251
			case 1 : {
				
				// Обрабатываем каждый символ
				for( int i = 0; i < text.length( ); i++ ) {
					
					// Получаем данный индекс данного символа
					char currentSymIndex = text.charAt( i );
					
					// Переменная для того, чтобы преобразовать данный символ
					int SymIndex = currentSymIndex & 0xFF;
					
					// Преобразуем его
					result += SymIndex == 0xb8 ? (char)0x0451 : SymIndex == 0xa8 ? (char)0x0401 : SymIndex == 0xfa ? (char)0x044a : SymIndex == 0xb9 ? (char)0x2116 : SymIndex == 0x97 ? (char)0x2014 : SymIndex == 0x99 ? (char)0x2122 : SymIndex == 0x85 ? (char)0x2026 : SymIndex == 0x96 ? (char)0x2013 : SymIndex == 0x95 ? (char)0x2022 : SymIndex >= 0xc0 ? (char)( SymIndex + 0x350 ) : (char)SymIndex;
					
				}
				
			// Only the low 8 bits of each char are used. Bytes 0xC0 and above become byte + 0x350,
			// e.g. 0xC0 -> 0x410 and 0xFF -> 0x44F. The bytes tested first get their own mappings,
			// and all other bytes pass through unchanged.
			break;}
			
			// Стандартное декодирование
			case 2 : {
				
				// Стандартный UTF-8
				result = utf8Decode( text );
				
			// Any mode other than 1 or 2 leaves result empty.
			break;}
			
		}
		
		// Выходим
		return result;
		
	}
	
	/**
	 * Комбинация байта данных с байтом ключа
	 * 
	 * @param key Байт данных
	 * @param pos Индекс в ключевом буфере
	 * @return Результирующий байт
	 */
	public static int combineKey( int key, int pos ) {
		
		// Инверсия исключающего ИЛИ байта данных и байта ключа
		int cKey = ~key | Ui.buffer[pos];
		
		// Используем его
		return cKey & ( key | ~Ui.buffer[pos] );
			
	}
	
	/**
	 * Метод декодирования текста применяя UTF-8
	 * 
	 * @param s Входная строк
	 * @return Преобразованная строка
	 */
	private static String utf8Decode( String s ) {
		
		// Буфер для декодирования
		StringBuffer buf = new StringBuffer( );
		
		// Декодируем все символы
		for( int i = 0; i < s.length( ); i++ ) {
			
			// Получаем текущий символ
			try {
				// Each char is taken as one byte. Lead bytes that are neither ASCII, 110xxxxx nor
				// 1110xxxx are dropped, which includes stray continuation bytes and four-byte
				// leads.
				char t = s.charAt( i );
				
				// Если обычный символ
				if( ( t & 0x80 ) == 0 ) buf.append( t );
				
				// Вычисляем расширенный 1 символ
				else if( ( t & 0xe0 ) == 0xc0 ) {
					char t1 = s.charAt( i+1 );
					if( ( t1 & 0xc0 ) == 0x80 ) {
						// Two-byte form: 0xD0 0x96 -> (0x10 << 6) | 0x16 = 0x416. If the second
						// char is not a continuation byte, only the lead is dropped and the next
						// char is examined on its own.
						buf.append( ( char )( ( t & 0x1f ) << 6 | ( t1 & 0x3f ) ) );
						i++;
					}
				} else if( ( t & 0xf0 ) == 0xe0 ) {
					char t1 = s.charAt( i+1 );
					char t2 = s.charAt( i+2 );
					if( ( ( t1 & 0xc0 ) == 0x80 ) && ( ( t2 & 0xc0 ) == 0x80 ) ) {
						// Three-byte form: 0xE2 0x84 0x96 -> 0x2000 | 0x100 | 0x16 = 0x2116.
						buf.append( ( char ) ( ( ( t & 0x0f ) << 12 ) | ( ( t1 & 0x3f ) << 6 ) | ( ( t2 & 0x3f ) << 0 ) ) );
						i += 2;
					}
				}
				
			} catch( IndexOutOfBoundsException e ) { }
			
		}
		
		// Возвращаем перекодированную строку
		return buf.toString( );
		
	}
	
	/**
	 * Метод кодирования текста в UTF-8
	 * 
	 * @param s Кодируемый текст
	 * @return Закодированный текст
	 */
	private static String utf8Encode( String s ) {
		
		// Буфер
		StringBuffer buf = new StringBuffer( );
		
		// Защитим все символы с кодом больше 0x80
		for( int i = 0; i < s.length( ); i++ ) {
			
			// Текущий символ
			char ch = s.charAt( i );
			
			// Если символ занимает несколько байт
			if( ch == 0x00 || ch >= 0x80 ) {
				
				// This block is only reached for 0 or ch >= 0x80, so this branch means ch >=
				// 0x800, written as three bytes: 0x2116 -> 0xE2 0x84 0x96. Both 0 and 0x80..0x7FF
				// take two bytes, e.g. 0x416 -> 0xD0 0x96. Zero therefore becomes 0xC0 0x80, and
				// no zero char appears in the output.
				if( ch != 0x00 && ( ch < 0x80 || ch >= 0x0800 ) ) {
					
					// Добавляем байт в буфер
					buf.append( ( char )( 0xe0 | ( ( ch >> 12 ) & 0x0F ) ) );
					buf.append( ( char )( 0x80 | ( ( ch >> 6 ) & 0x3F ) ) );
					buf.append( ( char )( 0x80 | ( ch & 0x3F ) ) );
					
				} else {
					
					// Добавляем символ в буфер
					buf.append( ( char )( 0xc0 | ( ( ch >> 6 ) & 0x1F ) ) );
					buf.append( ( char )( 0x80 | ( ch & 0x3F ) ) );
					
				}
				
			} else {
				
				// В противном случае записываем этот символ в буфер
				buf.append( ch );
				
			}
			
		}
		
		// Возвращаем закодированный текст
		return buf.toString( );
		
	}
	
}
