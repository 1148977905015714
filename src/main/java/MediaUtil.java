import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * MediaUtil.java
 *
 * Класс для проигрывания мультимедиа
 *
 */

public final class MediaUtil {
	
	// Плеер
	private static Player player;
	
	// Громкость
	private static VolumeControl volume;
	
	// Статус воспроизведения
	private static int status;
	
	/**
	 * Загрузка звука
	 * 
	 * @param path Путь до звука
	 */
	public static void loadSound( String path ) {
		
		// Пытаемся загрузить звуковой файл

		try {
			
			// Тип файла
			String type = "";
			
			// Определяем его тип
			if( path.toLowerCase( ).trim( ).endsWith( ".mid" ) ) {
				
				// MIDI
				type = "midi";
				
			} else if( path.toLowerCase( ).trim( ).endsWith( ".wav" ) ) {
				
				// WAV
				type = "x-wav";
				
			} else if( path.toLowerCase( ).trim( ).endsWith( ".amr" ) ) {
				
				// AMR
				type = "amr";
				
			} else if( path.toLowerCase( ).trim( ).endsWith( ".mp3" ) ) {
				
				// MP3
				type = "mpeg";
				
			}
			
			// Поток
			InputStream stream;
			
			// Получаем поток
			stream = NDGE.midlet.getClass( ).getResourceAsStream( path );
			
			// Если поток не получен
			if( stream == null ) {
				
				// Статус с ошибкой
				status = -1;
				
				// Выходим
				return;
				
			}
			
			// Создаем плеер
			player = Manager.createPlayer( stream, "audio/" + type );
			
			// Подготовка для воспроизведения
			player.realize( );
			// realize must come before prefetch. Prefetching here, before the loop count and
			// volume are set, leaves startPlayback only the start call. Any exception from
			// createPlayer or the later calls sets status to -2. Success sets it to 1.
			player.prefetch( );
			
			// Устанавливаем цикличность воспроизведения
			player.setLoopCount( -1 );
			
			// Управление громкостью
			volume = (VolumeControl)player.getControl( "VolumeControl" );
			
			// Если плеер поддерживает управление громкостью
			if( volume != null ) {
				
				// Устанавливаем максимальный уровень громкости
				volume.setLevel( 100 );
				
			}
			
			// Статус успех
			status = 1;
			
		} catch( Exception e ) {
			
			// Выставляем статус с ошибкой
			status = -2;
			
			// Сообщение об ошибке
			e.toString( );
			
		}
		
	}
	
	/**
	 * Установка громкости
	 * 
	 * @param level Уровень громкости
	 */
	public static void setVolume( int level ) {
		
		// Если уровень в интервале от 0 до 100 и есть управление громкостью
		if( level >= 0 && level <= 100 && volume != null ) {
			
			// То устанавливаем громкость
			volume.setLevel( level );
			
		}
		
	}
	
	/**
	 * Возврат статуса
	 * 
	 * @return Статус
	 */
	public static int getStatus( ) {
		
		// Возвращаем статус
		return status;
		
	}
	
	/**
	 * Проигрывание звуковой дорожки
	 */
	public static void startPlayback( ) {
		
		// Пытаемся воспроизвести
		try {
			
			// Воспроизводим
			player.start( );
			
		} catch( Exception e ) {
			
		}
		
	}
	
	/**
	 * Остановка воспроизведения звука
	 */
	public static void stopPlayback( ) {
		
		// Пытаемся остановить воспроизведение
		try {
			
			// Останавливаем воспроизведение
			player.stop( );
			
		} catch( Exception e ) {
			
		}
		
	}
	
	/**
	 * Закрытие плеера
	 */
	public static void closePlayer( ) {
		
		// Пытаемся закрыть плеер
		try {
			
			// Убиваем
			player.close( );
			// player is set to null only if close succeeds. After that, startPlayback,
			// stopPlayback and setPosition do nothing and getPosition returns -1, since each
			// swallows the NullPointerException. This lasts until loadSound creates a new player.
			player = null;
			
		} catch( Exception e ) {
			
		}
		
	}
	
	/**
	 * Задание позиции дорожки
	 */
	public static void setPosition( long media ) {
		
		// Пытаемся задать позицию дорожки
		try {
			
			// Если передали позицию
			if( media >= 0 ) {
				
				// Задаем
				player.setMediaTime( media );
				
			}
			
		} catch( Exception e ) {
			
		}
		
	}
	
	/**
	 * Возврат позиции воспроизведения дорожки
	 * 
	 * @return Позиция воспроизведения
	 */
	public static long getPosition( ) {
		
		// Переменная для позиции
		long pos = -1;
		
		// Пытаемся получить позицию
		try {
			
			// Возвращаем позицию
			pos = player.getMediaTime( );
			
		} catch( Exception e ) {
			
		}
		
		// Возвращаем позицию
		return pos;
		
	}
	
	/**
	 * Метод изменения размера изображения
	 * 
	 * @param image Исходное изображение
	 * @param dw Конечная ширина
	 * @param dh Конечнай высота
	 * @return Измененное изображение
	 */
	public static Image scaleImage( Image image, int dw, int dh ) {
		
		// Получаем исходную ширину
		int sw = image.getWidth( );
		
		// Получаем исходную высоту
		int sh = image.getHeight( );
		
		// Исходный буфер
		int sourceRGB[] = new int[sw * sh];
		
		// Заносим в буфер пиксели
		image.getRGB( sourceRGB, 0, sw, 0, 0, sw, sh );
		
		// Буфер для нового изображения
		int newRGB[] = new int[dw * dh];
		
		// Коэффициенты изменения размеров
		double xfrac = (double)sw / (double)dw;
		// Nearest-neighbour sampling: output pixel (x, y) copies source pixel (floor(x*xfrac),
		// floor(y*yfrac)). For sw = 100 and dw = 40, xfrac = 2.5, so x = 3 reads source column 7.
		// Because x < dw, x*xfrac stays below sw and the source index stays in range.
		double yfrac = (double)sh / (double)dh;
		
		// Индексы пикселей в новом и исходном буферах
		int isw, ish;
		
		// Проходим по строкам ( по оси Y )
		for( int y = 0; y < dh; y++ ) {
			
			// isw is the offset of output row y in newRGB, stored row by row with stride dw. ish
			// below uses stride sw for the source.
			isw = y * dw;
			
			// Проходим по столбцам ( по оси X )
			for( int x = 0; x < dw; x++ ) {
				
				// Соответствующий пиксель исходного изображения
				ish = (int)Math.floor( ( y * yfrac ) ) * sw + (int)Math.floor( ( x * xfrac ) );
				
				// Переносим пиксель
				newRGB[isw + x] = sourceRGB[ish];
				
			}
			
		}
		
		// Создаем новое изображение
		Image resized = Image.createRGBImage( newRGB, dw, dh, true );
		
		// Возвращаем
		return resized;
		
	}
	
	/**
	 * Задание прозрачности изображения
	 * 
	 * @param image Исходное изображение
	 * @param level Прозрачность
	 * @return Изображение
	 */
	public static Image applyAlpha( Image image, int level ) {
		
		// Переменная для хранения цвета
		int color;
		
		// Массив для пикселей изображения
		int rgbData[] = new int[image.getWidth( ) * image.getHeight( )];
		
		// Получаем пиксели из изображения
		image.getRGB( rgbData, 0, image.getWidth( ), 0, 0, image.getWidth( ), image.getHeight( ) );
		
		// Задаем прозрачность каждому пикселю
		for( int i = 0; i < rgbData.length; i++ ) {
			
			// Задаем цвет
			color = level << 24 | ( ( rgbData[i] >> 16 ) & 0xFF ) << 16 | ( ( rgbData[i] >> 8 ) & 0xFF ) << 8 | ( rgbData[i] & 0xFF );
			
			// Записываем в массив
			rgbData[i] = color;
			
		}
		
		// Возвращаем измененную картинку
		return Image.createRGBImage( rgbData, image.getWidth( ), image.getHeight( ), true );
		
	}
	
	/**
	 * Метод для загрузки изображения
	 * 
	 * @param path Путь до изображения
	 * @return Загруженное изображение
	 */
	public static Image loadImage( String path ) {
		
		// Изображение, которое мы хотим загрузить
		Image image = null;
		
		// Пытаемся загрузить изображение
		try {
			
			// Загружаем изображение из ресурсов
			image = Image.createImage( path );
			
			// Устанавливаем статус успех
			status = 1;
			
		} catch( Exception e ) {
			
			// Устанавливаем статус с ошибкой
			status = -1;
			
			// Создаем пустую картинку для дальнейшей работы
			image = Image.createImage( 1, 1 );
			
		}
		
		// Возвращаем загруженное изображение
		return image;
		
	}
	
}
