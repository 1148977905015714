/*
 * Drives the comment screen and the remote menu through one running MIDlet, and also calls
 * CommentClient's URL encoding and fetch directly. The @BeforeClass method starts a CommentServer
 * on the content folder first and then the program, so every remote request in the tests goes to
 * that server. The tests share the program run and the server, so each one that moves between
 * screens ends back on a menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Comments and remote content, against the server stand-in that main.mnu points at. */
public class CommentsTest {
	@BeforeClass
	public static void startServerAndProgram() throws Exception {
		CommentServer.start(8765, new File("stubs/server/content"));
		Phone.startToMenu(false);
	}

	/**
	 * Gives the wrapped lines of the text that PageNavigator holds as current, read from its
	 * private field.
	 */
	private static String[] lines() {
		return (String[]) Phone.field(PageNavigator.currentText, "lines");
	}

	@Test
	public void commentIsPostedAndShownAndAnEmptyFieldLeavesTheFormWorking() {
		// Row 3 of the main menu is Комментарии, and the left soft key on it opens the add-comment
		// form.
		Phone.open(3);
		TextCanvas comments = (TextCanvas) Phone.await(TextCanvas.class);
		assertEquals("Комментарии", comments.title);
		comments.keyPressed(KeyCodes.getLeftSoftKey());
		Form form = (Form) Phone.await(Form.class);
		assertEquals("Добавить комментарий", form.getTitle());
		// With an empty text, OK must leave NDGE.comment on the same form. Back must then return
		// the very same comments canvas, with its thread still running.
		NDGE.text.setString("");
		NDGE.midlet.commandAction(NDGE.ok, form);
		assertSame(form, NDGE.comment);
		NDGE.midlet.commandAction(NDGE.back, form);
		assertSame(comments, Phone.await(TextCanvas.class));
		assertTrue((Boolean) Phone.field(comments, "running"));
		comments.keyPressed(KeyCodes.getLeftSoftKey());
		form = (Form) Phone.await(Form.class);
		// A real post follows. The & and % in the text must survive URL encoding, and the comment
		// must come back on the reloaded canvas as a bold author line followed by the message.
		NDGE.name.setString("Иван Петров");
		NDGE.text.setString("Привет, мир & 100%");
		NDGE.midlet.commandAction(NDGE.ok, form);
		TextCanvas reloaded = (TextCanvas) Phone.await(TextCanvas.class);
		assertEquals("Комментарии", reloaded.title);
		String[] lines = lines();
		assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("[b]Иван Петров[/b]"));
		assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("Привет, мир & 100%"));
		reloaded.keyPressed(KeyCodes.getRightSoftKey());
		Phone.await(ListCanvas.class);
	}

	@Test
	public void remoteMenuAndTextOpenLikeLocalOnes() {
		// Row 4 loads a menu over HTTP. Its first row opens a text fetched from the content
		// folder, and the right soft key walks back through the remote menu to Меню.
		ListCanvas main = PageNavigator.currentMenu;
		Phone.open(4);
		ListCanvas remote = Phone.menuAfter(main);
		assertArrayEquals(new String[]{"Текст с сервера", "Текст (UTF-8) из программы"}, (String[]) Phone.field(remote, "items"));
		Phone.open(0);
		TextCanvas text = (TextCanvas) Phone.await(TextCanvas.class);
		assertEquals("[center][b]Текст с сервера[/b][/center]", lines()[0]);
		// The line before the last carries ё and №, so non-ASCII letters must survive the remote
		// fetch.
		assertTrue(lines()[lines().length - 2].contains("Ёлка, ёж, №7."));
		text.keyPressed(KeyCodes.getRightSoftKey());
		ListCanvas reopened = Phone.menuAfter(remote);
		assertEquals("Меню с сервера", Phone.field(reopened, "title"));
		reopened.keyPressed(KeyCodes.getRightSoftKey());
		assertEquals("Меню", Phone.field(Phone.menuAfter(reopened), "title"));
	}

	@Test
	public void urlEncodingKeepsUnreservedTurnsSpaceToPlusAndBytesToHex() throws Exception {
		// urlEncode is private, so it is reached by reflection. The input is first turned into
		// bytes by TextCodec with encoding 2. Letters, digits and -_.* stay as they are, a space
		// becomes +, and any other byte becomes %XX: & gives %26, and Ж gives its two UTF-8 bytes
		// %D0%96.
		Method encode = CommentClient.class.getDeclaredMethod("urlEncode", String.class);
		encode.setAccessible(true);
		assertEquals("a-b_c.d*E9+%26%3D%2F%3F+%D0%96%E2%84%96",
				encode.invoke(null, TextCodec.encodeText("a-b_c.d*E9 &=/? Ж№", 2)));
	}

	@Test
	public void fetchKeepsTheTextBetweenMarkersAndReportsAFailedAnswer() throws Exception {
		// Port 0 gives a free port. The handler answers /ok with 200 and any other path with 500,
		// sending the same body both times.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "junk[ndge]abc\r\n[b]x[/b][/ndge]tail".getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// On a 200 answer only the text between [ndge] and [/ndge] is kept, CRLF included. On a
		// 500 answer the body is ignored and the error text is returned instead.
		assertEquals("abc\r\n[b]x[/b]", CommentClient.fetchComments(base + "/ok"));
		assertEquals("Ошибка подключения", CommentClient.fetchComments(base + "/fail"));
		server.stop(0);
	}
}
