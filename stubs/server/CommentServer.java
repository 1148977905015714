/*
 * Stand-in for the web server that NDGE talks to; the project doesn't have the real one.
 * A small HTTP server on the JDK's com.sun.net.httpserver, written from its callers,
 * CommentClient and LineReader:
 *   GET  <path>?act=getcomments  the comments kept for <path>, in the order they came, as UTF-8
 *                                lines between [ndge] and [/ndge]: each its author, then its message
 *   POST <path>?act=addpost      keeps the comment in the form fields name and msg for <path>
 *   GET  <path>                  the file at <path> in the content folder (remote .mnu and .txt), or 404
 * Comments are kept in memory while the server runs.
 *
 * Start: java stubs/server/CommentServer.java [port] [content folder]
 * (defaults 8765 and stubs/server/content)
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CommentServer {
	
	// Комментарии по путям
	private final Map<String, List<String>> comments = new HashMap<String, List<String>>( );
	
	// Папка с файлами
	private final File content;
	
	private CommentServer( File content ) {
		this.content = content;
	}
	
	public static void main( String[] args ) throws IOException {
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8765;
		File content = new File( args.length > 1 ? args[1] : "stubs/server/content" );
		start( port, content );
		System.out.println( "CommentServer on http://127.0.0.1:" + port + "/, files from " + content );
	}
	
	/**
	 * Запуск сервера
	 */
	public static HttpServer start( int port, File content ) throws IOException {
		final CommentServer server = new CommentServer( content );
		HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		http.createContext( "/", exchange -> server.handle( exchange ) );
		http.start( );
		return http;
	}
	
	private void handle( HttpExchange exchange ) throws IOException {
		String path = exchange.getRequestURI( ).getPath( );
		String query = exchange.getRequestURI( ).getRawQuery( );
		byte[] body = read( exchange.getRequestBody( ) );
		int code = 200;
		byte[] answer;
		if( "act=getcomments".equals( query ) ) {
			StringBuilder text = new StringBuilder( "[ndge]" );
			synchronized( comments ) {
				for( String comment : list( path ) ) text.append( comment );
			}
			answer = text.append( "[/ndge]" ).toString( ).getBytes( "UTF-8" );
		} else if( "act=addpost".equals( query ) && "POST".equals( exchange.getRequestMethod( ) ) ) {
			Map<String, String> form = form( new String( body, "US-ASCII" ) );
			synchronized( comments ) {
				list( path ).add( "[b]" + form.get( "name" ) + "[/b]\r\n" + form.get( "msg" ) + "\r\n" );
			}
			answer = "ok".getBytes( "UTF-8" );
		} else {
			File file = new File( content, path );
			if( file.isFile( ) ) {
				answer = Files.readAllBytes( file.toPath( ) );
			} else {
				code = 404;
				answer = "not found".getBytes( "UTF-8" );
			}
		}
		exchange.sendResponseHeaders( code, answer.length );
		OutputStream out = exchange.getResponseBody( );
		out.write( answer );
		out.close( );
	}
	
	private List<String> list( String path ) {
		List<String> list = comments.get( path );
		if( list == null ) {
			list = new ArrayList<String>( );
			comments.put( path, list );
		}
		return list;
	}
	
	/**
	 * Поля формы application/x-www-form-urlencoded, в UTF-8
	 */
	private static Map<String, String> form( String body ) throws IOException {
		Map<String, String> fields = new HashMap<String, String>( );
		for( String pair : body.split( "&" ) ) {
			int eq = pair.indexOf( '=' );
			if( eq > 0 ) fields.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), "UTF-8" ) );
		}
		return fields;
	}
	
	private static byte[] read( InputStream in ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		byte[] buffer = new byte[1024];
		for( int n; ( n = in.read( buffer ) ) > 0; ) bytes.write( buffer, 0, n );
		return bytes.toByteArray( );
	}
	
}
