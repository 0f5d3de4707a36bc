/*
 * Shows a help screen whose help-line number and banner links are read from LaunchActivity.prefs.
 * Tapping the number or either chat icon starts an intent built from stored values, and any
 * failure to start it, such as no app able to handle it, is ignored. Each banner link becomes an
 * item in a HelpListView, and tapping one opens a dialog with that image loaded by Glide. The
 * image is attached beneath the dialog's message view once the dialog is shown.
 */
package sam.technology.dtuserapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import app.dialogs.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;

import options.ImageOptions;

import sliderview.HelpListView;

import slides.DefaultHelpItem;
import slides.HelpItem;

import sam.technology.mytcomuserapp.R;

public class HelpActivity extends AppCompatActivity {



	/**
	 * Hidden when no banner links are stored.
	 */
	private LinearLayout bannerLayout;
	private TextView helpLineText;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		AppPreferences.setTheme(this, AppPreferences.getTheme(this));
		AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
		AppPreferences.setLocale(this, AppPreferences.getLocale(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		initViews();
		loadHelpLines();

	}

	private void initViews(){
		Toolbar toolBar=findViewById(R.id.toolBar);
		toolBar.setNavigationOnClickListener((View v)->onBackClicked(v));

		helpLineText=findViewById(R.id.helpLine_number);
		bannerLayout=findViewById(R.id.slidingBannerLinear);
		ImageView wpChat=findViewById(R.id.whatsappChat);
		ImageView tgChat=findViewById(R.id.telegramChat);
		
		helpLineText.setOnClickListener((View v)->onCallClicked(v));
		wpChat.setOnClickListener((View v)->onWhatsappClicked(v));
		tgChat.setOnClickListener((View v)->onTelegramClicked(v));

	}

	/**
	 * Splits the stored string into links and turns each into a help item that carries its link in
	 * a Bundle, which showHelpDialog reads back. An exception stops the loop, but items added
	 * before it stay in the list.
	 */
	private void loadHelpLines(){
		helpLineText.setText(LaunchActivity.prefs.getString(StringDecoder.decode(""),""));


		if (LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals("")){
			bannerLayout.setVisibility(View.GONE);
		}else{
			try{
				// String.split treats its argument as a regular expression and drops trailing
				// empty pieces.
				ArrayList<String> bannerLinks=new ArrayList<String>(Arrays.asList(LaunchActivity.prefs.getString(StringDecoder.decode(""),"").split(	StringDecoder.decode(""))));

				HelpListView stdHelpList=new HelpListView(this);
				stdHelpList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
				bannerLayout.addView(stdHelpList);
				
			
				ImageOptions options=new ImageOptions().applyDefaults();

				for(String link:bannerLinks){

					HelpItem item=new DefaultHelpItem(getApplicationContext());
					item
					.setImageUrl(link)
					.setImageOptions(options)
					.setEnabled(true)
					.setOnItemClickListener((clicked)->showHelpDialog(clicked));

					// The Bundle is how the link reaches showHelpDialog, so the key used here must
					// match the one read there.
					item.setBundle(new Bundle());
					item.getBundle().putString(StringDecoder.decode(""),link);
					stdHelpList.addItem(item);

				}


			}catch (Exception e){

			}
		}

	}
	
	private void onBackClicked(View v){
		onBackPressed();
	}

	/**
	 * The number is taken from the displayed text, so the call goes to exactly what the user
	 * tapped.
	 */
	private void onCallClicked(View v){
		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+helpLineText.getText().toString()));

			startActivity(i);
		}catch(Exception e){
		}
	}

	private void onWhatsappClicked(View v){
		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+LaunchActivity.prefs.getString(StringDecoder.decode(""),"")));

			startActivity(i);
		}catch(Exception e){
		}
	}

	private void onTelegramClicked(View v){

		try{
			Intent i=new Intent()
				.setAction(StringDecoder.decode(""))
				.setData(Uri.parse(StringDecoder.decode("")+LaunchActivity.prefs.getString(StringDecoder.decode(""),"")));

			startActivity(i);
		}catch(Exception e){
		}

	}

	/**
	 * The empty message makes the dialog create its android.R.id.message view. addImageToDialog
	 * adds the image to that view's parent in the show listener, because the view exists only once
	 * the dialog has been shown.
	 */
	private void showHelpDialog(HelpItem item){

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("");

		ImageView imageView=new ImageView(this);

		Glide
			.with(this)
			.load(Uri.parse(""+item.getBundle().getString(StringDecoder.decode(""))))
			.into(imageView);

		builder.setPositiveButton(StringDecoder.decode(""),(dialog,which)-> dismissDialog(dialog,which));	
		AlertDialog alertDialog=builder.create();
		alertDialog.setOnShowListener((shownDialog)->addImageToDialog(alertDialog,imageView,shownDialog));
		alertDialog.show();
	}
	private static void dismissDialog(DialogInterface dialog, int which){
		dialog.dismiss();
	}
	private static void addImageToDialog(AlertDialog alertDialog, ImageView imageView,DialogInterface shownDialog){
		((ViewGroup) alertDialog.findViewById(android.R.id.message).getParent()).addView(imageView);
	}

}
