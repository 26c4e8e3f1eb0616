/*
 * Lets the Unity side pick an image from the gallery and receive it as a file.
 * SetUnityGameObjectName supplies the callback target and the dialog labels, so it is called
 * before OpenGallery. OpenGallery asks for storage permission if needed and then opens the picker.
 * A picked image is downsampled, recompressed toward 300 KB and written as a PNG under the app's
 * files directory, and then Unity is sent an empty message. The class also reads Parcel bytes from
 * stat.dat and game.dat back into model objects, returning null on any failure.
 */
package evnevel.com.freecell;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvenex.game.common.game.FreeCellSolitaire;
import com.calvenex.game.common.game.BoardState;
import com.calvenex.game.common.model.DrawStat;
import com.calvenex.game.common.model.GameStat;
import com.calvenex.game.common.model2.GameStats;
import com.calvenex.game.common.model2.Statistics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyActivity extends UnityPlayerActivity {

	/**
	 * Request code for the picker, matched in onActivityResult.
	 */
	private static final int PHOTO_RESOULT = 3;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;
	/**
	 * Set in onCreate and used by SaveBitmap as the output directory.
	 */
	private static String PATH;

	/**
	 * Object and method names that SaveBitmap passes to UnitySendMessage.
	 */
	private String unityGameObjectName;
	private String unityCallBack;
	
	/**
	 * Labels for the dialog shown after a denied permission; they stay null until
	 * SetUnityGameObjectName runs.
	 */
	private String dialog_Cancel;
	private String dialog_Grant;
	private String dialog_Text;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		PATH = "/data/data/" + getPackageName() + "/files";
	}

	public void SetUnityGameObjectName(String _unityCallBack, String _unityGameObjectName, String _dialog_Text, String _dialog_Cancel, String _dialog_Grant) {
		unityGameObjectName = _unityGameObjectName;
		unityCallBack = _unityCallBack;

		dialog_Cancel = _dialog_Cancel;
		dialog_Text = _dialog_Text;
		dialog_Grant = _dialog_Grant;
	}

	public void OpenGallery() {
	
		// When permission is already granted the picker opens directly; otherwise the answer
		// arrives in onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE )== PackageManager.PERMISSION_GRANTED){
			_OpenGallery();
		}
		else{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					WRITE_EXTERNAL_STORAGE_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_REQUEST:
			{
				// An empty grantResults array, which Android gives when the request is
				// interrupted, is handled as a denial.
				if ((grantResults.length > 0)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					_OpenGallery();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The positive button opens this app's settings page so the user can grant the
					// permission there, and the negative button only dismisses the dialog.
					builder.setTitle(dialog_Text).setPositiveButton(dialog_Grant, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							JumpSettingPage();
						}
					}).setNegativeButton(dialog_Cancel, null);

					builder.show();
				}
				return;
			}
		}
	}

	private void JumpSettingPage(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
	
	public void _OpenGallery() 
	{
		Intent intent=new Intent(Intent.ACTION_PICK, null);        
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");        
		startActivityForResult(intent, PHOTO_RESOULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// NONE equals Activity.RESULT_CANCELED, so a cancelled pick does nothing.
		if (resultCode == NONE)
			return;
		switch(requestCode)
		{
			case PHOTO_RESOULT:
				OnResoult(data);
			break;
		}
	}

	private void OnResoult(Intent data)
	{
		if (data == null)
			return;
		
		Uri uri = data.getData();
		try {
			// Any exception from decoding or saving is printed and swallowed, and in that case
			// SaveBitmap does not reach the Unity callback.
			SaveBitmap(getBitmapFormUri(uri));

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static final int NONE = 0;
	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes the
	 * pixels at a scale based on those dimensions.
	 */
	public Bitmap getBitmapFormUri(Uri uri) throws FileNotFoundException, IOException 
	{
		InputStream input = getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; the stream is used
		// up, so it is opened again for the second pass.
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither=true;//optional
		onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		int originalWidth = onlyBoundsOptions.outWidth;
		int originalHeight = onlyBoundsOptions.outHeight;
		// A size of -1 means the header could not be decoded, and null is returned.
		if ((originalWidth == -1) || (originalHeight == -1))
			return null;
		float hh = 1920f;
		float ww = 1080f;
		int be = 1;
		// The scale comes from the longer side, truncated. For example, 4000x3000 gives 4000/1080
		// = 3. Square images are scaled by their width, as landscape ones are.
		if ((originalWidth >= originalHeight) && (originalWidth > ww))
			be = (int) (originalWidth / ww);
		else if ((originalWidth < originalHeight) && (originalHeight > hh))
			be = (int) (originalHeight / hh);

		if (be <= 0)
			be = 1;
		
		Bitmap bitmap = null;
		// inSampleSize is rounded down to a power of two by the decoder, so the 4000x3000 example
		// with a scale of 3 decodes at half size, 2000x1500.
		if(be != 1)
		{
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = be;
			bitmapOptions.inDither=true;//optional
			bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
			input = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();
			return compressImage(bitmap);
		}
		else
		{
			// No downsampling is needed, so the image is loaded at full size through MediaStore.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			return compressImage(bitmap);
		}
	}

	/**
	 * Re-encodes as JPEG and lowers quality in steps of 10 until the result is at most 300 KB by
	 * integer division, so up to 301 KB minus one byte passes. If quality dropped, the lossy JPEG
	 * is decoded and returned; otherwise the input bitmap is returned as is.
	 */
	public Bitmap compressImage(Bitmap image) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.toByteArray().length / 1024 > 300) { 
			quality -= 10;
			baos.reset(); 
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		if(quality != 100)
		{
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());
			return BitmapFactory.decodeStream(isBm, null, null);
		}
		return image;
	}
	
	/**
	 * Writes to a fixed file name, so each pick overwrites the previous one; PNG is lossless, and
	 * the quality argument of 100 has no effect on it.
	 */
	private void SaveBitmap(Bitmap bitmap) throws IOException
	{
		FileOutputStream out = null;
		try {
			
			File f = new File(PATH);
			if(!f.exists()){
			    f.mkdirs();
			}
			
            out = new FileOutputStream(PATH + "/userdefined-background");
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        
        try {
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The message is empty; the receiver learns only that the file has been written.
		UnityPlayer.UnitySendMessage(unityGameObjectName, unityCallBack, "");
	}



	/**
	 * A value of 1 means auto-rotate is on, and a missing setting reads as 0.
	 */
	public boolean autoRotateOn() {
		return Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	/**
	 * Reads all of stat.dat into a buffer sized by available(), unmarshals it into a Parcel and
	 * reads a GameStats value. Any exception leaves the result null, and the Parcel is recycled in
	 * every case.
	 */
	public Statistics getStat() {
		Statistics stats = null;
		Parcel p = Parcel.obtain();
		try {
			FileInputStream inStream = openFileInput("stat.dat");
			int size = inStream.available();
			byte[]  buffer = new  byte[size];
			inStream.read(buffer);
			inStream.close();
			p.unmarshall(buffer, 0, size);
			p.setDataPosition(0);
			GameStats statObj = (GameStats)p.readValue(GameStats.class.getClassLoader());
			stats = statObj.getStat();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
		return stats;
	}

	/**
	 * Same steps as getStat, reading a BoardState from game.dat.
	 */
	public BoardState getGame() {
		BoardState game = null;
		Parcel p = Parcel.obtain();
		try {
			FileInputStream inStream = openFileInput("game.dat");
			int size = inStream.available();
			byte[]  buffer = new  byte[size];
			inStream.read(buffer);
			inStream.close();
			p.unmarshall(buffer, 0, size);
			p.setDataPosition(0);
			game = (BoardState)p.readValue(BoardState.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
		return game;
	}
	
	/**
	 * Reads the same stat.dat as getStat but expects a GameStat wrapper and returns its DrawStat;
	 * if the file holds the other type, the cast fails and null is returned.
	 */
	public DrawStat getStat2_3() {
		DrawStat stats = null;
		Parcel p = Parcel.obtain();
		try {
			FileInputStream inStream = openFileInput("stat.dat");
			int size = inStream.available();
			byte[]  buffer = new  byte[size];
			inStream.read(buffer);
			inStream.close();
			p.unmarshall(buffer, 0, size);
			p.setDataPosition(0);
			GameStat statObj = (GameStat)p.readValue(GameStat.class.getClassLoader());
			stats = statObj.getStat();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
		return stats;
	}
	
	/**
	 * Reads game.dat like getGame but as a FreeCellSolitaire, and returns null if the stored type
	 * does not match.
	 */
	public FreeCellSolitaire getGame2_3() {
		FreeCellSolitaire game = null;
		Parcel p = Parcel.obtain();
		try {
			FileInputStream inStream = openFileInput("game.dat");
			int size = inStream.available();
			byte[]  buffer = new  byte[size];
			inStream.read(buffer);
			inStream.close();
			p.unmarshall(buffer, 0, size);
			p.setDataPosition(0);
			game = (FreeCellSolitaire)p.readValue(FreeCellSolitaire.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			p.recycle();
		}
		return game;
	}
}
