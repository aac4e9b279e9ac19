/*
 * Lets the user attach a gallery or camera photo to a comment on a post, then uploads the photo,
 * comment text, post number and user id as one multipart POST. onStart reads the post number from
 * the arguments, and the user id comes from the "login" preferences. The browse button opens a
 * chooser whose result returns through onActivityResult; that method shows a downsampled preview
 * and only then gives the send button a listener. Send calls progressMethod, which runs
 * ImageUploadTask off the main thread; its onPostExecute closes the progress dialog and, on any
 * non-null response, replaces this fragment with Fragment10Webview for the same post.
 */
package th.co.fennera.jgb;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment18Comment extends Fragment {
	
	ImageView imgview;
	Button browse;
	Button send;
	Spinner people,res_name;
	
	
	Cursor cursor;
	
	
	private ProgressDialog progress;

	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: 1 for a
	 * gallery pick, 2 for a camera capture.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int CAMERA_TYPE_IMAGE = 2;
	protected static final int CAMERA_REQUEST = 0;
	
	/**
	 * Content Uri of the picked gallery image; it is only used to look up pathfile.
	 */
	private Uri selectImg;
	/**
	 * Filesystem path of the gallery image, read from the MediaStore DATA column and later handed
	 * to the upload.
	 */
	String pathfile;
	EditText mEdit;
	String mCurrentPhotoFile;
	/**
	 * Absolute path of the file the camera was told to write to; createImgFile sets it before the
	 * capture starts, and onActivityResult and the send listener read it.
	 */
	String pathImg;
	
	/**
	 * Holds the "login" preferences; the upload reads the user "id" from them.
	 */
	SharedPreferences sp;
	
	private String url;
	/**
	 * Post number from the "postNo" argument; it is sent as the post_no field and passed on to
	 * Fragment10Webview after a successful upload.
	 */
	private String postno;
	JSONObject jsonobject;
	JSONArray jsonarray; 
	String uploadFile = null;
	
	public Fragment18Comment(){}
	


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, 
			Bundle savedInstanceState){
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.comment, container, false);
		
		browse = (Button) rootView.findViewById(R.id.browse);
		
		//Method for clicking a button: choose the picture source
		browse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Startdialog();
			}
		});

		
		//หาปุ่ม id send //สร้างเพื่อส่งให้เว็บรับค่าข้อมูลไป
		send = (Button) rootView.findViewById(R.id.sendReceipt);
		//ติดต่อกับ login
		sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		return rootView;
		
	}
	
	@Override
	public void onStart() {
		// The fragment must be created with an arguments Bundle; without one, reading "postNo"
		// throws. mEdit is looked up here, after the view exists, and the upload reads it later.
		super.onStart();
		//สร้าง argument เพื่อรับค่าที่ส่งมา
		Bundle bundle = this.getArguments();
		//เก็บ postNo ที่ส่งมา
		postno = bundle.getString("postNo");
		//หา textfield สำหรับ comment
		mEdit = (EditText)getView().findViewById(R.id.editText1);

		
		
	}
	

	/**
	 * Builds a two-button chooser: "Gallery" starts an image pick with MEDIA_TYPE_IMAGE, and
	 * "Camera" goes through Takepicture with CAMERA_TYPE_IMAGE. Both results come back to
	 * onActivityResult.
	 */
	public void Startdialog(){
		AlertDialog.Builder ShowAlert = new	AlertDialog.Builder(getActivity());
					
		ShowAlert.setTitle("Choose Picture Option"); //title of Dialog
		ShowAlert.setMessage("Set Picture"); // set Message of dialog Alert
		
		ShowAlert.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//start gallery
				Intent intentz = new Intent();	
				intentz.setAction(Intent.ACTION_PICK);
				intentz.setType("image/*");
				startActivityForResult(intentz,MEDIA_TYPE_IMAGE);
				
			}
		});
		ShowAlert.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//start Camera
				try {
					Takepicture();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		//start Show message 
		ShowAlert.show();
		}

	/**
	 * Creates the target file first and passes its file Uri as EXTRA_OUTPUT, so the camera writes
	 * the full photo to pathImg. If file creation throws, photoFile stays null, no camera starts
	 * and null is returned.
	 */
	public File Takepicture() throws IOException{
		//new intent for camera
		
		Intent takePic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;
		try{
			photoFile = createImgFile();
		}catch(IOException e){
			e.printStackTrace();
		}
		if(photoFile != null){
			//uri for file
			takePic.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			// The scan request is sent before the capture starts, so it refers to the file as
			// createTempFile left it.
			updateImage(photoFile);
			startActivityForResult(takePic,CAMERA_TYPE_IMAGE);
		}
		return photoFile;
	}

	/**
	 * Asks the media scanner, by broadcast, to index f so that gallery apps list it.
	 */
	public void updateImage(File f){
		//Scan the file so it shows up in the media gallery
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(f));
		getActivity().sendBroadcast(intent);
	}
	/**
	 * The name prefix is "comment" plus a ddMMyy_ stamp (two digits each for day, month and year,
	 * then an underscore). createTempFile adds random digits and ".jpg", so several photos on the
	 * same day still get distinct files. The path is kept twice: with a "file:" prefix in
	 * mCurrentPhotoFile and plain in pathImg.
	 */
	private File createImgFile() throws IOException {
		// java.sql.Date extends java.util.Date, so SimpleDateFormat formats it like any Date.
		String timestmp =  new SimpleDateFormat("ddMMyy_").format(new Date(System.currentTimeMillis()));
		String ImgName = "comment"+timestmp;
		File StorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(ImgName, ".jpg", StorageDir);
		mCurrentPhotoFile = "file:" + image.getAbsoluteFile();
		pathImg = image.getAbsolutePath();
		return image;
	}
	

	/**
	 * Keeps the dialog in progress so that onPostExecute can dismiss it, then starts the upload
	 * with the image path as its only parameter.
	 */
	public void progressMethod(String pathimg){
		//สร้าง progress dialog
		progress = new ProgressDialog(getActivity());
		progress.setTitle("Uploading");
		progress.setMessage("Please Wait");
		progress.show();
		
		new ImageUploadTask().execute(pathimg);
	}
	

	
	/**
	 * Picks the branch by requestCode and does not check resultCode. Each branch replaces the send
	 * listener, so send always uploads the path from the latest result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		imgview = (ImageView) getView().findViewById(R.id.picView);
		
		
		switch(requestCode){
		case MEDIA_TYPE_IMAGE: //Start Gallery
			//if got data then show image
			if(data != null){
				
				//store data image
				selectImg = data.getData();
				//query the file path from the content provider
				String[] filePathData = { MediaStore.Images.Media.DATA };
				// The projection asks only for the DATA column, and the first row holds the picked
				// image's file path.
				cursor = getActivity().getContentResolver().query(selectImg,filePathData, null, null, null);
				//just One Row that we want.
				cursor.moveToFirst();
				
				//call the data 
				int columnIndex = cursor.getColumnIndex(filePathData[0]);
				pathfile = cursor.getString(columnIndex);
				cursor.close();
				
				
				//for Sampling choose Image 
				//Set different size
				int width = imgview.getWidth();
				int height = imgview.getHeight();
				
				BitmapFactory.Options factoryOption = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without loading pixels, so the
				// sample size can be chosen before the real decode.
				factoryOption.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathfile,factoryOption);
				
				// Integer division gives a whole shrink factor per axis, and the smaller factor
				// keeps both sides at least as large as the view. For example, a 3000x2000 image
				// in a 300x250 view gives min(10, 8) = 8.
				int imageWidth = factoryOption.outWidth;
				int imageHeight = factoryOption.outHeight;
				
				//ให้จอได้ scale
				int scaleFactor = Math.min(imageWidth/width, imageHeight/height);
				factoryOption.inJustDecodeBounds = false;
				// BitmapFactory treats inSampleSize below 1 as 1, so an image smaller than the
				// view decodes at full size. Other values are rounded down to a power of two, so
				// 10 would act as 8.
				factoryOption.inSampleSize = scaleFactor;
				factoryOption.inPurgeable = true;
	
				// decodeFile returns null when the file cannot be decoded; the send listener
				// checks for that.
				final Bitmap bitmap2 = BitmapFactory.decodeFile(pathfile, factoryOption);
				
				
				//programmatically setting for various Screens
				
				Display dis = getActivity().getWindowManager().getDefaultDisplay();
				
				Point size = new Point();
				dis.getSize(size);
				
			  	int widis = size.x;
				
				
				// Screens narrower than 600 pixels get an 80-pixel-high preview with the layout
				// width kept; wider screens get a fixed 200x200 preview.
				if(widis < 600){
					//for mini Screen
					imgview.getLayoutParams().height = 80;
						
						
					}		
				else{	
					imgview.getLayoutParams().height = 200;
					imgview.getLayoutParams().width = 200;
						
					}
							imgview.setImageBitmap(bitmap2);
						
							//และให้ปุ่มทำงานหลังเลือกรูป
							send.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
							
								// With no decoded bitmap, send only shows a toast and starts no
								// upload.
								if(bitmap2 == null){
									Toast.makeText(getActivity().getApplicationContext(), 
											"Please Select Image", Toast.LENGTH_LONG).show();
									}else{
									progressMethod(pathfile);
							
						}				
					}
				});
			}
				break;
		
			
		case CAMERA_TYPE_IMAGE: //Start Camera
			
			//Call the imageView again to store the result
			imgview = (ImageView)getView().findViewById(R.id.picView);
			
			// When an Intent comes back with a "data" thumbnail, the thumbnail is only the preview
			// and the upload still reads the full file at pathImg. An Intent without that extra
			// leaves the preview and send unchanged.
			if (data != null) {

				if (data.hasExtra("data")) {

					Bitmap bitmap1 = data.getParcelableExtra("data");
					imgview.setImageBitmap(bitmap1);
					//the camera wrote the photo to pathImg as well
					send.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							progressMethod(pathImg);
						}
					});
					
				}
			} else { 

				// With no Intent, the photo is decoded straight from pathImg and downsampled the
				// same way as in the gallery branch.
				int width = imgview.getWidth();
				int height = imgview.getHeight();
				
				BitmapFactory.Options factoryOption2 = new BitmapFactory.Options();
				factoryOption2.inJustDecodeBounds = true;
				
				
				BitmapFactory.decodeFile(pathImg, factoryOption2);

				int imgWidth = factoryOption2.outWidth;
				int imgHeight = factoryOption2.outHeight;
				
				
				int scaleFactor = Math.min(imgWidth/width, imgHeight/height);
				
				factoryOption2.inJustDecodeBounds = false;
				factoryOption2.inSampleSize = scaleFactor;
				factoryOption2.inPurgeable = true;

				// A cancelled capture also arrives with data null; the temp file is then empty,
				// decodeFile returns null, and send only shows the toast.
				final Bitmap bitmap2 = BitmapFactory.decodeFile(pathImg, factoryOption2);

				imgview.setImageBitmap(bitmap2);

				
				send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						
						if (bitmap2 == null) {

							Toast.makeText(getActivity().getApplicationContext(),
									"Please Select Image", Toast.LENGTH_LONG)
									.show();
						} else {

							progressMethod(pathImg);
						}
					}

				});

			}
			
			break;
			
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * This is a class ImageUploadTask
	 * It will upload the image file in background process.
	 */
	
	class ImageUploadTask extends AsyncTask<String, Void, String>{
		
	
		/**
		 * Runs on a worker thread and returns the response body, or null if any step throws;
		 * onPostExecute treats null as failure.
		 */
		@Override
		protected String doInBackground(String... params) {

			uploadFile = "http://member.portal.example/comment_upload.php";
			String pat = params[0];
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Every part starts with "--*****" and CRLF, and the body ends with "--*****--" and
			// CRLF, matching the boundary named in the Content-type header.
			String boundary = "*****";
			
			String comment = mEdit.getText().toString();
			// Percent-encoding turns the comment into ASCII, for example a space into %20.
			// writeBytes keeps only the low byte of each char, so raw non-ASCII text would not
			// survive.
			comment = Uri.encode(comment);
			String post_no = postno;
			// The default is the empty string when no "id" was saved at login.
			String id = sp.getString("id", "");
			
			
			
			Log.d("debug",String.valueOf(post_no));
			Log.d("debug",id);
			Log.d("debug",comment);
		
			
		
			String s = null;
			try {
				URL url = new URL(uploadFile);
				// Opening the file before connecting means a missing file throws here, before any
				// request goes out, and the method returns null.
				FileInputStream fileInputstream = new FileInputStream(pat);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-type", "multipart/form-data;boundary=" + boundary);
				
				DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
				// Each text field is written as a boundary line, a Content-Disposition header, a
				// blank line, the value and a CRLF.
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition:form-data;name=\"post_no\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				// If postno is null, writeBytes throws here, and the catch turns that into a null
				// result.
				outputStream.writeBytes(post_no);
				outputStream.writeBytes(lineEnd);
				
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition:form-data;name=\"id\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(id);
				outputStream.writeBytes(lineEnd);
				
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition:form-data;name=\"comment\"" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(comment);
				outputStream.writeBytes(lineEnd);
				
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				// The filename attribute carries the full local path of the image.
				outputStream.writeBytes("Content-Disposition:form-data;name=\"uploaded_file\";filename=\"" 
				+ pat + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);

				

				// Copies at most 1024 bytes per read, sized by available(). A 2500-byte file goes
				// out as 1024, 1024 and 452 bytes; then available() is 0, a zero-length read
				// returns 0 and the loop ends. An empty file never enters the loop.
				int bytesAvaliable = fileInputstream.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvaliable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];

				int bytesRead = fileInputstream.read(buffer, 0, bufferSize);

				while (bytesRead > 0) {

					outputStream.write(buffer, 0, bytesRead);
					bytesAvaliable = fileInputstream.available();

					bufferSize = Math.min(bytesAvaliable, maxBufferSize);
					bytesRead = fileInputstream.read(buffer, 0, bufferSize);

				}

				

				// A CRLF ends the file part, and the boundary with two trailing hyphens closes the
				// body.
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				
				fileInputstream.close();
				outputStream.flush();
				
				// getInputStream completes the request and waits for the reply; a status of 400 or
				// above throws, which becomes a null result.
				InputStream is = conn.getInputStream();

				int ch;
				StringBuffer b = new StringBuffer();
				while ((ch = is.read()) != -1) {

					// Each byte is cast to a char, so only ASCII response text comes through
					// unchanged.
					b.append((char) ch);

				}

				s = b.toString();

				
				outputStream.close();
				outputStream = null;
			} catch (Exception ex) {

				
				ex.printStackTrace();
			}

			return s;

		} // END doinBackground.

		@Override
		protected void onProgressUpdate(Void... unsued) {

		}

		/**
		 * Runs on the main thread once the upload returns.
		 */
		@Override
		protected void onPostExecute(String sResponse) {

			progress.dismiss();
			// Any non-null body counts as success; its content is not checked.
			if (sResponse != null) {

				try {
					Toast.makeText(getActivity().getApplicationContext(),"Image uploaded successfully",
							Toast.LENGTH_SHORT).show();
					Bundle bundle = new Bundle();
					// The target fragment reads the post number under the key "postnoz", not
					// "postNo".
					bundle.putString("postnoz", postno);
					Fragment fragment = new Fragment10Webview();
					
					fragment.setArguments(bundle);
					
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();	
					

				} catch (Exception e) {

					e.printStackTrace();
					Toast.makeText(getActivity().getApplicationContext(),
							"Error", Toast.LENGTH_LONG).show();

				}

			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"Error", Toast.LENGTH_LONG).show();
			}

		}

	}

}
