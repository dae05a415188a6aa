package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;
import cn.com.ixvivo.campus.ui.activity.ClasszoneSelectClassActivity;
import cn.com.ixvivo.campus.ui.activity.MainTopRightDialog;
import cn.com.ixvivo.campus.ui.activity.ReaderAppDetailDefaultActivity;
import cn.com.ixvivo.campus.ui.activity.SendMessageActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	private CampusServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.reset();
	}

	private static String screen(Intent intent)
	{
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void probeSend() throws Exception
	{
		Activity tab = TestServer.login("teacher1", "teacher123");
		TestServer.settle(tab);
		tab.findViewById(R.id.renrentong_right_btn).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		System.out.println("PROBE " + screen(next));
		MainTopRightDialog dialog = Robolectric.buildActivity(MainTopRightDialog.class, next).setup().get();
		View root = ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((android.view.ViewGroup) root).getChildAt(0).performClick();
		next = shadowOf(dialog).getNextStartedActivity();
		System.out.println("PROBE " + screen(next) + " " + next.getExtras());
		SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, next).setup().get();
		System.out.println("PROBE title=" + ((TextView) send.findViewById(R.id.homework_title)).getText() + " classes=" + ((TextView) send.findViewById(R.id.classlist)).getText());
		send.findViewById(R.id.select_class).performClick();
		next = shadowOf(send).getNextStartedActivity();
		ClasszoneSelectClassActivity select = Robolectric.buildActivity(ClasszoneSelectClassActivity.class, next).setup().get();
		ListView lv = (ListView) select.findViewById(R.id.school_class_listview);
		shadowOf(lv).populateItems();
		System.out.println("PROBE classes " + lv.getChildCount());
		shadowOf(lv).performItemClick(1);
		System.out.println("PROBE ok=" + ((Button) select.findViewById(R.id.school_class_select_button)).getText());
		select.findViewById(R.id.school_class_select_button).performClick();
		shadowOf(send).receiveResult(next, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		System.out.println("PROBE classes=" + ((TextView) send.findViewById(R.id.classlist)).getText());

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hw.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "hw.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		android.net.Uri uri = send.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		android.database.Cursor c0 = send.getContentResolver().query(uri, null, null, null, null);
		c0.moveToFirst();
		String path = c0.getString(c0.getColumnIndex(MediaStore.Images.Media.DATA));
		c0.close();
		new File(path).getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(path));
		System.out.println("PROBE insert " + uri + " " + path);
		GridView grid = (GridView) send.findViewById(R.id.homework_send_image_content_gv);
		shadowOf(grid).performItemClick(0);
		next = shadowOf(send).getNextStartedActivity();
		System.out.println("PROBE " + screen(next) + " max=" + next.getIntExtra("maxnum", -1));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
		TestServer.settle(album);
		GridView photos = (GridView) album.findViewById(R.id.gv_media_in_folder);
		System.out.println("PROBE album items " + photos.getAdapter().getCount() + " toast=" + ShadowToast.getTextOfLatestToast());
		android.database.Cursor c = MediaStore.Images.Media.query(album.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null);
		System.out.println("PROBE cursor " + c + " " + (c == null ? -1 : c.getCount()));
		View cell = photos.getAdapter().getView(1, null, photos);
		cell.findViewById(R.id.ll_chk_media_select_wrap).performClick();
		album.findViewById(R.id.btn_media_finish).performClick();
		shadowOf(send).receiveResult(next, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		System.out.println("PROBE grid " + grid.getAdapter().getCount());
		((EditText) send.findViewById(R.id.homework_sendmessage)).setText("背诵古诗一首");
		System.out.println("PROBE pics " + grid.getAdapter().getItem(0) + " exists=" + new File((String) grid.getAdapter().getItem(0)).length());
		send.findViewById(R.id.homework_send_btn).performClick();
		TestServer.settle(send);
		System.out.println("PROBE toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + send.isFinishing());
		System.out.println("PROBE pushes=" + server.pushes());
	}
}
