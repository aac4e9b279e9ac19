/*
 * Lets the user attach a photo of a receipt, taken with the camera or picked from the gallery,
 * choose a restaurant and a party size, and upload them with the stored login id as one multipart
 * POST. onStart fills the party-size spinner and loads the restaurant names from a JSON list into
 * the restaurant spinner. The browse dialog starts an activity for result. onActivityResult shows
 * a scaled preview and only then wires the send button, so send does nothing until an image is
 * chosen. Sending shows a progress dialog and runs ImageUploadTask, which on a non-null reply
 * replaces this fragment with Fragment17Receipt2.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment15Receipt extends Fragment {
	
	 Button send, browse;
	 ImageView imgview;
	 /**
	  * pathfile holds the filesystem path of a gallery pick. pathImg holds the camera target file.
	  * Whichever one the send listener captures is the file that gets uploaded.
	  */
	 String pathfile, pathImg; 
	 protected static final int CAMERA_REQUEST = 0;
	/**
	 * Returns a JSON object whose "result" array holds objects with a "name_en" string. onStart
	 * reads only that key.
	 */
	public static final String URL = "http://portal.dinerclub.example/res_list_json.php";
	/**
	 * Request code for the gallery pick. onActivityResult switches on it.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	Spinner res_name,people;
	private ProgressDialog progress;
	/**
	 * Set to the upload endpoint inside doInBackground before the connection is opened.
	 */
	String uploadFile = null;
	Cursor cursor;
	/**
	 * Holds the "file:" form of the camera target. pathImg keeps the plain path that the upload
	 * reads.
	 */
	String mCurrentPhotoFile;
	/**
	 * Request code for the camera capture. It must differ from MEDIA_TYPE_IMAGE so
	 * onActivityResult can tell the two results apart.
	 */
	public static final int CAMERA_TYPE_IMAGE = 2;
	private Uri selectImg;
	JSONObject jsonobject;
	JSONArray jsonarray;
	/**
	 * The "login" preferences. Their "id" value is sent with the upload and appended to the result
	 * page URL.
	 */
	SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.receipt, container, false);
         
        
        //picture chooser button
        browse= (Button) rootView.findViewById(R.id.browse);
	    browse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			Startdialog();
			}
		});
	    // The button is only looked up here. Its click listener is attached later, in
	    // onActivityResult, once an image exists.
	    send = (Button)rootView.findViewById(R.id.sendReceipt);    
	    // Read here so it is ready before the upload task or onPostExecute need it.
	    sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		        
        return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the fragment becomes visible, so both spinners are rebuilt and
		// the list is fetched again each time.
		people = (Spinner) getView().findViewById(R.id.People);
		
		// The selected text is sent unchanged, so the server receives "10+" as a literal string
		// for the last choice.
		CharSequence[] num_people = {"1","2","3","4","5","6","7","8","9","10+"};
		
		
		ArrayAdapter<CharSequence> adapter_people = new ArrayAdapter<CharSequence>(getActivity(),android.R.layout.simple_spinner_item, num_people);
		adapter_people.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		people.setAdapter(adapter_people);
		
		// result stays empty when the status is not 200 or the request throws IOException.
		String result = "";
		InputStream inputStream = null;
		HttpResponse response;
		try {	
				HttpGet httpGet = new HttpGet(URL);
				HttpClient httpclient = new DefaultHttpClient();
				response = httpclient.execute(httpGet);
				 int statusCode = response.getStatusLine().getStatusCode();
				 if(statusCode == 200)
		            {
		                inputStream = response.getEntity().getContent();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)); 
		            
		            String line;
		            while((line = reader.readLine()) != null) {
		                // Lines are joined without separators, which keeps JSON valid because JSON
		                // does not depend on line breaks.
		                result = result + line;
		            }
		           
		            }
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		 res_name = (Spinner)getView().findViewById(R.id.Res_Name);
		 ArrayList<String> list = new ArrayList<String>();
			
			if (result != null) {
				try {
					// An empty or malformed body makes this throw JSONException, which is caught
					// below. The restaurant spinner then has no adapter and no selection, and
					// doInBackground checks for that.
					jsonobject = new JSONObject(result);
					jsonarray = jsonobject.getJSONArray("result");
					int size = jsonarray.length();
					for (int i = 0; i < size; i++) {
						// An element without a "name_en" string throws, and the whole list is
						// dropped, because the adapter is set only after the loop finishes.
						list.add(jsonarray.getJSONObject(i).getString("name_en"));
					}

					res_name.setAdapter(new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item, list));

				} catch (JSONException e) {
					e.printStackTrace();
				}

		}
		
	}
	 /**
	  * The positive button opens the gallery and the negative button opens the camera. Both
	  * results return through onActivityResult.
	  */
	 public void Startdialog() {
	        AlertDialog.Builder ShowAlert = new AlertDialog.Builder(getActivity());
	        ShowAlert.setTitle("Choose Picture Option");
	        ShowAlert.setMessage("Set Picture");
	        ShowAlert.setPositiveButton("Gallery",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        Intent intentz = new Intent();
	                        intentz.setAction(Intent.ACTION_PICK);
	                        intentz.setType("image/*");
	                        // Returns to onActivityResult with MEDIA_TYPE_IMAGE and the picked
	                        // content Uri in the Intent data.
	                        startActivityForResult(intentz, MEDIA_TYPE_IMAGE);

	                    }
	                });
	       
	        ShowAlert.setNegativeButton("Camera",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        try {
	                            // File-creation failures are already caught inside Takepicture.
	                            // This catch only covers the declared IOException.
	                            Takepicture();
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }

	                    }
	                });
	        ShowAlert.show();

	    }
	 /**
	  * Creates the target file first and passes it as EXTRA_OUTPUT so the camera writes the
	  * full-size photo there. If the file cannot be created, the result is null and the camera is
	  * not launched.
	  */
	 public File Takepicture() throws IOException {
	        Intent takePic = new Intent(
	                MediaStore.ACTION_IMAGE_CAPTURE);

	        File photofile = null;
	        try {
	            photofile = createImgFile();
	        } catch (IOException e) {

	            e.printStackTrace();
	        }
	        if (photofile != null) {
	            takePic.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photofile));
	           
	                // The media-scan broadcast goes out before the camera activity starts.
	                updateImage(photofile);
	               
	            startActivityForResult(takePic, CAMERA_TYPE_IMAGE);
	        }

	        return photofile;
	    }
	 public void updateImage(File f) {
	    
	        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        intent.setData(Uri.fromFile(f));
	        
	        getActivity().sendBroadcast(intent);
	    }
	 /**
	  * The prefix is "receipt2p" plus a six-digit day, month and two-digit year, then "_".
	  * createTempFile appends random digits, so several photos taken on one day get distinct names
	  * in the public Pictures directory.
	  */
	 private File createImgFile() throws IOException {
	        String timestmp = new SimpleDateFormat("ddMMyy_").format(new Date(System.currentTimeMillis()));
	        String ImgName = "receipt2p"+timestmp;
	        File StorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        File image = File.createTempFile(
	                ImgName,
	                ".jpg",
	                StorageDir
	        );
	        mCurrentPhotoFile = "file:" + image.getAbsoluteFile();
	        // pathImg is read later by the CAMERA_TYPE_IMAGE branch and by the upload. It lives in
	        // a field because the result arrives in a separate callback.
	        pathImg = image.getAbsolutePath();
	        return image;
	    }
	 /**
	  * The dialog is kept in a field so onPostExecute can dismiss it once the task ends.
	  */
	 public void progressMethod(String pathimg) {
	         
	         progress = new ProgressDialog(getActivity());
	            progress.setTitle("Uploading");
	            progress.setMessage("Please Wait");
	            progress.show();
	        new ImageUploadTask().execute(pathimg);

	    }
	 /**
	  * An inner class, so it reads the fragment's spinners, preferences and progress dialog
	  * directly. doInBackground returns the server reply, or null on any failure.
	  */
	 class ImageUploadTask extends AsyncTask<String, Void, String> {
		    @Override
		    protected String doInBackground(String... params) {
		         
		         uploadFile = "http://portal.dinerclub.example/Upload_android.php";
				String pat = params[0]; //For Image Path
				String lineEnd = "\r\n";
	            String twoHyphens = "--";
	            String boundary = "*****";
	          // Returning null here makes onPostExecute show "Error" instead of uploading.
	          if (res_name.getSelectedItem() == null) {
	              return null; // the restaurant list did not load
	          }
	          String restaurant_name = res_name.getSelectedItem().toString();
	          // people always has a selection, because onStart gives it a fixed, non-empty
	          // adapter.
	          String amount_people = people.getSelectedItem().toString();
	          // Falls back to an empty string when no login id is stored. The empty value is still
	          // sent.
	          String id = sp.getString("id", "");
	            try {
	                
	                 // The multipart body has three text parts (restaurant_name, amount_people,
	                 // id) and one file part. Each part is "--*****", CRLF, a Content-Disposition
	                 // header, a blank line, the value and CRLF. The body ends with "--*****--".
	                 URL url = new URL(uploadFile);
	                FileInputStream fileInputstream = new FileInputStream(pat);
	                HttpURLConnection conn = (HttpURLConnection) url
	                        .openConnection();
	                conn.setDoInput(true);
	                conn.setDoOutput(true);
	                conn.setUseCaches(false);
	                conn.setRequestMethod("POST");
	                conn.setRequestProperty("Connection", "Keep-Alive");
	                conn.setRequestProperty("Content-type",
	                        "multipart/form-data;boundary=" + boundary);

	                DataOutputStream outputStream = new DataOutputStream(
	                        conn.getOutputStream());
	            
	                String restaurant_name1 = "restaurant_name";
	                String amount_people1 = "amount_people";
	                String id1 = "id";
	                
	                
	                //restaurant name 
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	                outputStream.writeBytes("Content-Disposition:form-data;name=\"" + restaurant_name1 +"\"" + lineEnd);
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(restaurant_name);
	                outputStream.writeBytes(lineEnd);
	                
	                //amount people
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	                outputStream.writeBytes("Content-Disposition:form-data;name=\"" + amount_people1 +"\"" + lineEnd);
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(amount_people);
	                outputStream.writeBytes(lineEnd);
	                
	                //id 
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	                outputStream.writeBytes("Content-Disposition:form-data;name=\"" + id1 +"\"" + lineEnd);
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(id);
	                outputStream.writeBytes(lineEnd);
	                
	                //imagepath
	                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	                // The filename sent is the full device path of the image, not just its base
	                // name.
	                outputStream.writeBytes("Content-Disposition:form-data;name=\"uploaded_file\";filename=\""
	                        + pat + "\"" + lineEnd);

	                outputStream.writeBytes(lineEnd);

	                // available() gives the remaining byte count for a local file, and each chunk
	                // is capped at 1024 bytes. For example, a 2500-byte file gives a 1024-byte
	                // buffer and reads of 1024, 1024 and 452. Then available() returns 0, a
	                // zero-length read returns 0, and the loop stops. An empty file writes no
	                // bytes.
	                int bytesAvaliable = fileInputstream.available();
	            
	                int maxBufferSize = 1024;
	                int bufferSize = Math.min(bytesAvaliable, maxBufferSize);
	             
	                byte[] buffer = new byte[bufferSize];

	                // read file and write it into form...
	                int bytesRead = fileInputstream.read(buffer, 0, bufferSize);
	               

	                while (bytesRead > 0) {

	                    outputStream.write(buffer, 0, bytesRead);
	                    bytesAvaliable = fileInputstream.available();
	                    bufferSize = Math.min(bytesAvaliable, maxBufferSize);
	                    bytesRead = fileInputstream.read(buffer, 0, bufferSize);

	                }
	                

	                // send multipart form data necesssary after file
	                // data...
	                outputStream.writeBytes(lineEnd);
	                outputStream.writeBytes(twoHyphens + boundary + twoHyphens
	                        + lineEnd);

	                // close streams
	                fileInputstream.close();

	                outputStream.flush();
	                
	                // This sends the request and waits for the reply. An HTTP error status makes
	                // it throw, and the catch then returns null.
	                InputStream is = conn.getInputStream();
	            
	               
	                int ch;
	                StringBuffer b = new StringBuffer();
	                while ((ch = is.read()) != -1) {
	                    // Each byte becomes one char, so multi-byte text in the reply is not
	                    // decoded. The content is never checked, and any non-null reply counts as
	                    // success.
	                    b.append((char) ch);
	                }
	                String s = b.toString();
	               
	                
	                outputStream.close();
	                return s;
	            } catch (Exception e) {
	                e.printStackTrace();
	                // Any failure along the way returns null, including a missing file, a
	                // connection error or an error status. onPostExecute turns null into an
	                // "Error" toast.
	                return null;
	               
	            }
		     
		    }

		    @Override
		    protected void onProgressUpdate(Void... unsued) {
		    }

		    @Override
		    protected void onPostExecute(String sResponse) {
		        // Runs on the UI thread, so the dialog is dismissed whether or not the upload
		        // succeeded.
		        progress.dismiss();
		        if (sResponse != null) {
		            
		            try{
		                
		                Toast.makeText(getActivity().getApplicationContext(), "Image uploaded successfully",Toast.LENGTH_SHORT).show();
		                Bundle data = new Bundle();
		                // The next screen is built for the same stored login id that was sent with
		                // the upload.
		                data.putString("url", "http://portal.dinerclub.example/recp2pt2.php?id="+sp.getString("id",""));
		                Fragment fragment =new Fragment17Receipt2();
		                fragment.setArguments(data);
						FragmentManager fragmentManager = getFragmentManager();
						// Replaces this fragment in frame_container, so the upload form is no
						// longer shown.
						fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
		            }catch(Exception e){
		    e.printStackTrace();
		            Toast.makeText(getActivity().getApplicationContext(), "Error",Toast.LENGTH_LONG).show(); 
		        }
		    } else {
		        Toast.makeText(getActivity().getApplicationContext(), "Error",Toast.LENGTH_LONG).show();
		    }
		}
		 }
	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // resultCode is not checked. Each branch decides what to do from whether data is null.
		 imgview = (ImageView) getView().findViewById(R.id.picView);
		 
		    switch (requestCode) {
		    	case MEDIA_TYPE_IMAGE:
		    		// A null Intent, such as from a cancelled pick, leaves the preview and the
		    		// send button unchanged.
		    		if (data != null) {
		    			selectImg = data.getData();
		    			
		    			//ติดต่อฐานข้อมูลเพื่อดึง PATH
		    			String[] filePathData = { MediaStore.Images.Media.DATA };
		    			//query รูปภาพจากแกลอร์รี่
		    			cursor = getActivity().getContentResolver().query(selectImg,filePathData, null, null, null);
		    			//ชี้ตำแหน่ง ฐานข้อมูล
		    			cursor.moveToFirst();

		    			// The DATA column gives a filesystem path, and both the decoder and
		    			// FileInputStream need that path.
		    			int columnIndex = cursor.getColumnIndex(filePathData[0]);
		    			pathfile = cursor.getString(columnIndex);
		    		 	cursor.close();
		    		 	
		    		 	int width = imgview.getWidth();
		    			int height = imgview.getHeight();
		    			
		    			BitmapFactory.Options factoryOption = new BitmapFactory.Options();
						
		    			// The first pass reads only the image size, so the full bitmap is never
		    			// loaded into memory.
		    			factoryOption.inJustDecodeBounds = true;
		    			BitmapFactory.decodeFile(pathfile, factoryOption);
		    			
		    			int imageWidth = factoryOption.outWidth;
		    			int imageHeight = factoryOption.outHeight;
		    			
		    			// The scale factor comes from integer division against the view size. For
		    			// example, a 3000x2000 image in a 300x200 view gives min(10, 10) = 10,
		    			// which the decoder may round down to a power of two (8). An image smaller
		    			// than the view gives 0, which the decoder treats as 1.
		    			int scaleFactor = Math.min(imageWidth / width, imageHeight / height);
		    			
		    			factoryOption.inJustDecodeBounds = false;
		    			factoryOption.inSampleSize = scaleFactor;
		    			factoryOption.inPurgeable = true;
			
		    			final Bitmap bitmap2 = BitmapFactory.decodeFile(pathfile, factoryOption);
		    		    
		    			//set frame
		    			Display dis = getActivity().getWindowManager().getDefaultDisplay();
		    			Point size= new Point();
		    			dis.getSize(size);
		    			int widis = size.x;
		    			
		    			// size.x is the screen width in pixels. Narrow screens only cap the
		    			// preview height at 80, while wider ones fix the preview at 200x200.
		    			if (widis < 600) {
		    				imgview.getLayoutParams().height=80;
		    			} else {
			    			imgview.getLayoutParams().height=200;
							imgview.getLayoutParams().width=200;
		    			}
		    			
		    			
		    			imgview.setImageBitmap(bitmap2);
		    			// Setting a new listener replaces any earlier one, so the most recently
		    			// chosen image is the one sent.
		    			send.setOnClickListener( new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// bitmap2 is null when the file at pathfile could not be decoded,
								// so a file that fails to decode is never uploaded.
								if (bitmap2 == null) 
	        		        	{ 
	        						Toast.makeText(getActivity().getApplicationContext(), "Please Select Image",Toast.LENGTH_LONG).show(); //If you dont pick image then it shows the toast
	        		        	 } else{
	 	        			                progressMethod(pathfile);	  
	 	        						
	        		        	 }
							}
						});
		    		 }
		    	break;
		    	case CAMERA_TYPE_IMAGE:
		    		  imgview = (ImageView) getView().findViewById(R.id.picView);
		    		    // Two camera outcomes are handled. An Intent with a small "data" thumbnail
		    		    // is shown as is, and a null Intent means the full image is decoded from
		    		    // pathImg. Both cases upload pathImg, not the thumbnail.
		    		    if (data != null) {

		    		        if (data.hasExtra("data")) {
		    		            Bitmap thumbnail = data.getParcelableExtra("data");
		    		            imgview.setImageBitmap(thumbnail);
		    		            // the camera wrote the photo to pathImg as well
		    		            send.setOnClickListener(new View.OnClickListener() {
		    		                @Override
		    		                public void onClick(View v) {
		    		                    progressMethod(pathImg);
		    		                }
		    		            });

		    		        }
		    		    }
		    		    else{
		    		    	int width = imgview.getWidth();
		    				int height = imgview.getHeight();
		    				BitmapFactory.Options factoryOption = new BitmapFactory.Options();
		    				factoryOption.inJustDecodeBounds = true;

		    				BitmapFactory.decodeFile(pathImg, factoryOption);

		    				int imgWidth = factoryOption.outWidth;
		    				int imgHeight = factoryOption.outHeight;

		    				// The same bounds-then-sample decode as the gallery branch, applied to
		    				// the file the camera wrote.
		    				int scaleFactor = Math.min(imgWidth / width, imgHeight / height);
		    			
		    				
		    				factoryOption.inJustDecodeBounds = false;
		    				factoryOption.inSampleSize = scaleFactor;
		    				factoryOption.inPurgeable = true;

		    				final Bitmap bitmap2 = BitmapFactory.decodeFile(pathImg, factoryOption);

		    				imgview.setImageBitmap(bitmap2);
		    				send.setOnClickListener( new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									if (bitmap2 == null) 
		        		        	{ 
		        						Toast.makeText(getActivity().getApplicationContext(), "Please Select Image",Toast.LENGTH_LONG).show(); //If you dont pick image then it shows the toast
		        		        	 } else{
		        			        	
		        			                progressMethod(pathImg);	  
		        						
		        		        	 }
									
								}
							});
                   
		    		    }
		    	break;
		    }
		    // Forwarded so the default handling still runs after the preview has been set up.
		    super.onActivityResult(requestCode, resultCode, data);
	 }    
}
