/*
 * Runs the bill payment screen. The user picks one of four operator entries, fills the bill
 * number, mobile and amount fields, and then holds a circular button until its progress fills. At
 * that point a keyword-prefixed request string is built and sent either through
 * LaunchActivity.submitRequest or as an SMS, depending on values stored in LaunchActivity.prefs.
 * Recent bill numbers are kept in memory, offered as autocomplete suggestions, and written back to
 * this activity's preferences as JSON in onStop. A single Timer drives both the hold progress and
 * its reset, and onDestroy cancels it.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import app.dialogs.ProgressDialog;
import app.dialogs.UiUtils;
import app.dialogs.StringDecoder;
import app.dialogs.OperatorAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.mytcomuserapp.R;

public class BillPayActivity extends AppCompatActivity {

	/**
	 * Bill number field; its dropdown suggests entries from numbers, and resetForm adds the
	 * submitted value to that list.
	 */
	private AutoCompleteTextView billNumberInput;

	private MaterialButton smsPermissionButton;

	/**
	 * The third radio is shown only while spinner position 1 is selected.
	 */
	private RadioButton prepaidRadio,postpaidRadio, palliPostRadio;

	private RadioGroup numberTypeGroup;
	private Spinner operatorSpinner;

	private EditText mobileInput,amountInput;

	private CircularProgressButton confirmButton;
	/**
	 * progressTask advances the hold progress every 20 ms while the button is pressed; resetTask
	 * clears the button 20 ms after release.
	 */
	TimerTask progressTask,resetTask;
	/**
	 * One background timer runs both tasks, and every task posts its view work back with
	 * runOnUiThread.
	 */
	private final Timer timer=new Timer();
	/**
	 * Kept as a double so the 1.2-point steps add up exactly enough to cross 96; it is cast to int
	 * only when written to the button.
	 */
	private double progress=0;
	
	private SharedPreferences prefs;
	/**
	 * Recent bill numbers, newest first and capped at 100; setupOperators replaces this list with
	 * the stored JSON list when one exists.
	 */
	private ArrayList<String> numbers=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState){


		// Theme, night mode and locale are applied before super.onCreate and setContentView so the
		// inflated layout uses them.
		AppPreferences.setTheme(this, AppPreferences.getTheme(this));
		AppPreferences.setNightMode(this, AppPreferences.getNightMode(this));
		AppPreferences.setLocale(this, AppPreferences.getLocale(this));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_pay);

		IronSource.setMetaData(StringDecoder.decode(""), StringDecoder.decode(""));
		// IronSource is initialised before loadAds, which creates and loads the banner and
		// interstitial through it.
		IronSource.init(this, getString(R.string.ironSourceAppId));

		// initViews must run before setupOperators, which reads prefs and operatorSpinner as
		// assigned there.
		initViews();

		setupOperators();

		loadAds(this);

	}	
	@SuppressLint({"ClickableViewAccessibility"})
	private void initViews(){
		Toolbar toolBar=findViewById(R.id.toolBar);
		toolBar.setNavigationOnClickListener((View v)->onBackClicked(v));
		
		toolBar.setSubtitle(StringDecoder.decode("")+LaunchActivity.prefs.getString(StringDecoder.decode(""),"").toUpperCase());

	 numberTypeGroup=findViewById(R.id.number_type_radioGroup);
		operatorSpinner=findViewById(R.id.operatorSpinner);
		prepaidRadio=findViewById(R.id.type_prepaid);
		postpaidRadio=findViewById(R.id.type_postpaid);
		palliPostRadio=findViewById(R.id.palliPostLocal);
		billNumberInput=findViewById(R.id.bill_number);
		mobileInput=findViewById(R.id.mobile);
		amountInput=findViewById(R.id.money_amount);
		smsPermissionButton=findViewById(R.id.allow_sms_permission);
		confirmButton=findViewById(R.id.confirm_button);
		
		
		ImageView inboxIcon=findViewById(R.id.toolbarInboxIcon);

		// Activity-local preferences file holding the recent-number JSON; setupOperators reads it
		// and saveRecentNumbers writes it.
		prefs=getSharedPreferences(StringDecoder.decode(""),MODE_PRIVATE);


		// Every selection first shows the mobile row again and then adjusts the type radios, so a
		// row hidden for position 3 comes back on any other choice.
		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent,View view, int position,long id){
				
					((LinearLayout) mobileInput.getParent()).setVisibility(View.VISIBLE);

					// Position 0 allows prepaid or postpaid, position 1 forces postpaid and shows
					// the third radio, and positions 2 and 3 hide the type group with prepaid
					// checked; buildBillNumber switches on the same positions.
					switch(position){
						case 0:
							numberTypeGroup.setVisibility(View.VISIBLE);
							prepaidRadio.setEnabled(true);
							palliPostRadio.setVisibility(View.GONE);
							palliPostRadio.setChecked(false);
							break;
						case 1:
							numberTypeGroup.setVisibility(View.VISIBLE);
							prepaidRadio.setChecked(false);
							postpaidRadio.setChecked(true);
							// Prepaid stays disabled until position 0 is chosen, the only case
							// that re-enables it.
							prepaidRadio.setEnabled(false);
							palliPostRadio.setVisibility(View.VISIBLE);
							break;
						case 2:
						case 3:
							numberTypeGroup.setVisibility(View.GONE);
							palliPostRadio.setVisibility(View.GONE);
							palliPostRadio.setChecked(false);
							postpaidRadio.setChecked(false);
							prepaidRadio.setChecked(true);

							// Position 3 hides the mobile row because buildBillNumber leaves the
							// mobile value out for that operator.
							if (position==3) ((LinearLayout) mobileInput.getParent()).setVisibility(View.GONE);

							break;

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent){
				}

			}
			);

		smsPermissionButton.setOnClickListener((View v)->requestSmsPermission(v));

		// A touch listener is used instead of a click listener so that press and release can be
		// handled separately; onConfirmTouch consumes every event.
		View.OnTouchListener onTouchListener=(View view,MotionEvent motionEvent) -> onConfirmTouch(view,motionEvent);

		confirmButton.setOnTouchListener(onTouchListener);
		
		inboxIcon.setOnClickListener((View v)->openInbox(v));

	}
	/**
	 * The banner goes in at index 0 of bannerContainer and is made visible only after it loads.
	 * The interstitial listener shows an ad as soon as one is ready, so each loadInterstitial call
	 * in onConfirmTouch ends in a shown ad once loading succeeds.
	 */
	private void loadAds(Activity activity){
		IronSourceBannerLayout banner=IronSource.createBanner(activity,ISBannerSize.BANNER);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout bannerContainer=findViewById(R.id.bannerContainer);
		bannerContainer.addView(banner,0,params);

		banner.setBannerListener(new BannerListener(){

				@Override
				public void onBannerAdClicked(){
				}

				@Override
				public void onBannerAdLeftApplication(){
				}

				@Override
				public void onBannerAdLoadFailed(IronSourceError p1){
					Log.d(StringDecoder.decode("")+p1.getErrorCode(),p1.getErrorMessage());
				}

				@Override
				public void onBannerAdLoaded(){
					banner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onBannerAdScreenDismissed(){
				}

				@Override
				public void onBannerAdScreenPresented(){
				}

			});
		IronSource.loadBanner(banner);

		IronSource.setInterstitialListener(new InterstitialListener(){

				@Override
				public void onInterstitialAdClicked(){
				}

				@Override
				public void onInterstitialAdClosed(){
				}

				@Override
				public void onInterstitialAdLoadFailed(IronSourceError p1){
					Log.d(StringDecoder.decode("")+p1.getErrorCode(),p1.getErrorMessage());
				}

				@Override
				public void onInterstitialAdOpened(){
				}

				@Override
				public void onInterstitialAdReady(){
					IronSource.showInterstitial();
				}

				@Override
				public void onInterstitialAdShowFailed(IronSourceError p1){
				}

				@Override
				public void onInterstitialAdShowSucceeded(){
				}

			});
		IronSource.loadInterstitial();



	}

	/**
	 * Builds four operator maps for OperatorAdapter. The order of these blocks fixes the spinner
	 * positions 0 to 3 that initViews, buildBillNumber and isInputValid switch on, so reordering
	 * them changes those methods' behaviour. Each map holds a drawable, a KeywordStore keyword and
	 * two string values.
	 */
	private void setupOperators(){




		ArrayList<HashMap<String,Object>> opData=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> item;

		item=new HashMap<String,Object>();
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),R.drawable.payment_bpdb);
		item.put(StringDecoder.decode(""),KeywordStore.BPDB_POSTPAID.keyword());
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		opData.add(item);
		item=new HashMap<String,Object>();
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),R.drawable.payment_palli);
		item.put(StringDecoder.decode(""),KeywordStore.PALLI.keyword());
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		opData.add(item);
		item=new HashMap<String,Object>();
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),R.drawable.payment_akash);
		item.put(StringDecoder.decode(""),KeywordStore.AKASH.keyword());
		opData.add(item);
		item=new HashMap<String,Object>();
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),StringDecoder.decode(""));
		item.put(StringDecoder.decode(""),R.drawable.bill_desco);
		item.put(StringDecoder.decode(""),KeywordStore.DESCO.keyword());
		opData.add(item);
		
		OperatorAdapter adapter=new OperatorAdapter(BillPayActivity.this,opData);

		operatorSpinner.setAdapter(adapter);
		
		// The stored JSON is parsed only when it is non-empty; otherwise numbers keeps its empty
		// initial list.
		if(!prefs.getString(StringDecoder.decode(""),"").equals(""))		numbers=new Gson().fromJson(prefs.getString(StringDecoder.decode(""),""), new TypeToken<ArrayList<String>>(){}.getType());
		
		ArrayAdapter numbersAdapter=new ArrayAdapter<String>(getBaseContext(),
															android.R.layout.simple_spinner_dropdown_item,
															numbers);
		billNumberInput.setAdapter(numbersAdapter);

	}
	
	/**
	 * Runs on the UI thread after a successful send. It records the bill number before the fields
	 * are cleared, then shows the success result.
	 */
	private void resetForm(){
		addRecentNumber(billNumberInput.getText().toString());
		
		billNumberInput.setText("");
		mobileInput.setText("");
		amountInput.setText("");
		UiUtils.showRequestResultOnUi(this,true);
	}
	/**
	 * A new number goes to the front, while one already present keeps its place. If the list then
	 * exceeds 100, the last entry is dropped: with 100 entries a new number makes 101 and the
	 * oldest is removed. The adapter is rebuilt so the autocomplete sees the change.
	 */
	private void addRecentNumber(String number){
		if (!numbers.contains(number)) numbers.add(0,number);
		if (numbers.size()>100) numbers.remove(numbers.size()-1);
	
		ArrayAdapter adapter=new ArrayAdapter<String>(getBaseContext(),
														  android.R.layout.simple_list_item_1,
														  numbers);
		
		billNumberInput.setAdapter(adapter);
		

	}
	private void onBackClicked(View v){
		onBackPressed();
	}
	
	private void requestSmsPermission(View v){
		
		UiUtils.requestPermissions(this,
								   new String[]{StringDecoder.decode(""),
									   StringDecoder.decode(""),
									   StringDecoder.decode("")},
								   0);		
		
	}
	
	// Holding the button fills the progress; once full the request is sent.
	private boolean onConfirmTouch(View view, MotionEvent motionEvent){
		// On release or cancel the fill stops, and 20 ms later the button and progress return to
		// 0. This also clears a 100 or -1 result left by a finished hold.
		if (motionEvent.getAction()==MotionEvent.ACTION_UP||motionEvent.getAction()==MotionEvent.ACTION_CANCEL){
			progressTask.cancel();
			resetTask=new TimerTask(){

				@Override
				@SuppressLint({"ClickableViewAccessibility"}) 
				public void run(){

					runOnUiThread(()->{confirmButton.setProgress(0); progress=0;
						});
				}
			};
			timer.schedule(resetTask,20);

			return true;
		}else{

			if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
				progress=0;
				confirmButton.setProgress(0);
				buildBillNumber();
				progressTask=new TimerTask(){
					@Override
		            public void run(){

						runOnUiThread(()->{
								// Once progress passes 96 the action fires once, because
								// progressTask is cancelled and progress is zeroed in the same
								// tick.
								if(progress>96){

									// When this stored value matches, nothing is sent; the button
									// only shows complete and an interstitial is loaded.
									if (LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))){
										confirmButton.setProgress(100);
										IronSource.loadInterstitial();
									}else{
										
										// A non-cancelable dialog covers the screen while
										// isInputValid, which also performs the send, runs on a
										// new thread. The dialog is dismissed after the result is
										// posted, whichever way it went, and button progress 100
										// means success while -1 means failure.
										final ProgressDialog progressDialog=new ProgressDialog();
										progressDialog.setCancelable(false);
										progressDialog.show(getSupportFragmentManager(),null);	
										
										new Thread(()->{
												if(isInputValid()){
													runOnUiThread(()->{confirmButton.setProgress(100);
															IronSource.loadInterstitial();
														});
												
													
												}else{
													runOnUiThread(()->{confirmButton.setProgress(-1);
														});
												}
												runOnUiThread(()->{progressDialog.dismiss();
														
													});
											}).start();
										

									}
									
									progressTask.cancel(); progress=0;
								}else{
										// Each 20 ms tick adds 1.2, so crossing 96 takes about 80
										// ticks, roughly 1.6 seconds of holding.
										progress=progress+1.2;
										confirmButton.setProgress((int) progress);
								}
							});
					}
				};
				timer.scheduleAtFixedRate(progressTask,0,20);

			}

			return true;
		}
	}
	
	/**
	 * Checks the input and also sends it, on the worker thread started in onConfirmTouch. It
	 * returns false for an empty request string or when the LaunchActivity.prefs checks match,
	 * with one check applying only at position 3. Because && binds tighter than ||, each send runs
	 * only when its own mode test holds, and the SMS send is tried only if the first branch fails.
	 * Success posts resetForm to the UI thread.
	 */
	private boolean isInputValid(){

		String billNumber=buildBillNumber();
		
		
		if (billNumber.isEmpty()) return false;
		
		if (operatorSpinner.getSelectedItemPosition()==3&&
		LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) return false;

		if (LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) return false;

		if (LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&&
		LaunchActivity.submitRequest(buildBillNumber(), null)||
		LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&&
		LaunchActivity.sendSmsMessage(this,buildBillNumber())){

			runOnUiThread(()->{resetForm();
			});
			
			return true;
		}else{
			UiUtils.showRequestResultOnUi(this,false);
			return false;
		}
		
		
	}
	
	
	/**
	 * FLAG_ACTIVITY_SINGLE_TOP reuses an InboxActivity already on top of the stack instead of
	 * stacking another.
	 */
	private void openInbox(View v){
		Intent i=new Intent(this,InboxActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		
	}

	/**
	 * When the stored mode equals the compared value, the confirm button appears only after the
	 * permission check passes, and the permission button is shown otherwise. In any other mode the
	 * confirm button is shown directly.
	 */
	@Override
	public void onStart(){
		super.onStart(); 
		
		((CircularProgressButton) findViewById(R.id.confirm_button)).setProgress(0);
		
		if ((LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))&&
		UiUtils.hasPermission(this,StringDecoder.decode("")))||
		(!LaunchActivity.prefs.getString(StringDecoder.decode(""),"").equals(StringDecoder.decode("")))
		){
			findViewById(R.id.allow_sms_permission).setVisibility(View.GONE);
			findViewById(R.id.confirm_button).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.allow_sms_permission).setVisibility(View.VISIBLE);
			findViewById(R.id.confirm_button).setVisibility(View.GONE);
		}
		
		
	}
	/**
	 * Writes the whole list as JSON; apply commits asynchronously without blocking the UI thread.
	 */
	private void saveRecentNumbers(){
		prefs.edit().putString(StringDecoder.decode(""), new Gson().toJson(numbers)).apply();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Saving on each stop keeps the list even if the process is later killed in the
		// background.
		saveRecentNumbers();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling the Timer stops both tasks and its thread, so no task posts work to the
		// destroyed activity.
		timer.cancel();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		IronSource.onPause(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		IronSource.onResume(this);
	}
	
	/**
	 * Returns an empty string when the bill number or amount is empty. Otherwise it returns the
	 * operator keyword followed by the bill number, mobile and amount, with decoded strings
	 * between them; position 3 omits the mobile. At position 0 the keyword follows the prepaid
	 * radio, and any other position leaves the result empty.
	 */
	private String buildBillNumber(){
		String b="";
		
		if (bill_isEmpty()) return b;
		
		switch(operatorSpinner.getSelectedItemPosition()){
			case 0:
				b=(prepaidRadio.isChecked()?KeywordStore.BPDB_PREPAID.keyword():KeywordStore.BPDB_POSTPAID.keyword())+StringDecoder.decode("")+billNumberInput.getText().toString()+StringDecoder.decode("")+mobileInput.getText().toString()+StringDecoder.decode("")+amountInput.getText().toString();
				break;
			case 1:
				b=(postpaidRadio.isChecked())?KeywordStore.PALLI.keyword()+StringDecoder.decode("")+billNumberInput.getText().toString()+StringDecoder.decode("")+mobileInput.getText().toString()+StringDecoder.decode("")+amountInput.getText().toString():KeywordStore.PALLI.keyword()+StringDecoder.decode("")+billNumberInput.getText().toString()+StringDecoder.decode("")+mobileInput.getText().toString()+StringDecoder.decode("")+amountInput.getText().toString();
				break;
			case 2:
				b=KeywordStore.AKASH.keyword()+StringDecoder.decode("")+billNumberInput.getText().toString()+StringDecoder.decode("")+mobileInput.getText().toString()+StringDecoder.decode("")+amountInput.getText().toString();
				break;
			case 3:
				b=KeywordStore.DESCO.keyword()+StringDecoder.decode("")+billNumberInput.getText().toString()+StringDecoder.decode("")+amountInput.getText().toString();
				break;
		}
		
		return b;

	}
	/**
	 * True when the bill number or the amount is empty; the mobile field is not checked here.
	 */
	private boolean bill_isEmpty(){
		boolean v=false;
		if (billNumberInput.getText().toString().isEmpty()){
			v=true;
		}else if (amountInput.getText().toString().isEmpty()){
				v=true;
		}
		return v;
	}
	

}
