/*
 * Lets the user buy point packages through Play Store in-app billing and records each purchase
 * with the server. onCreate binds the billing service and starts IabHelper setup. Once setup
 * succeeds, unconsumed purchases are read into two paired lists and the item list is fetched into
 * the adapter. A purchase started by InAppBuyItem returns to onActivityResult under request code
 * 1001, which sends it to the server through savePurchaseLog. Only after that request succeeds is
 * the purchase consumed, the shown total raised and an update broadcast sent.
 */
package com.valronix.day.app.more;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.billing.IabHelper;
import com.valronix.day.app.billing.IabResult;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.ServiceCenterDialog;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.more.adapter.PointChargeAdapter;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PointChargeActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Bound billing service; the purchase, query and consume calls here go through it rather than
	 * mIabHelper, and it is null before the connection arrives and after a disconnect.
	 */
	IInAppBillingService		mBillingService;
	/**
	 * Used here only to run setup, whose result decides whether the activity stays open; disposed
	 * in onDestroy.
	 */
	IabHelper					mIabHelper;
	/**
	 * Counts savePurchaseLog attempts for the current purchase and is reset when a purchase result
	 * arrives, so each purchase gets three server tries.
	 */
	private int					connectCnt	= 0;
	private String				rsakey		= "";
	/**
	 * Read only by savePurchaseLog, which adds it to the displayed total; this class does not
	 * assign it.
	 */
	public int					addPoint	= 0;

	ServiceConnection			mBillingServiceConn	= new ServiceConnection() {
														@Override
														public void onServiceDisconnected(
																ComponentName name) {
															mBillingService = null;
														}

														@Override
														public void onServiceConnected(
																ComponentName name,
																IBinder service) {
															mBillingService = IInAppBillingService.Stub
																	.asInterface(service);
														}
													};

	/**
	 * Filled together from getPurchases, where entry i of one list pairs with entry i of the
	 * other; unConsumeSignatureData relies on that pairing, and both stay null if the query
	 * failed.
	 */
	public ArrayList<String>	unConsumPurchaseDataList	= null;
	public ArrayList<String>	unConsumSignatureDataList	= null;

	private TextView			tvPoint;

	private PointChargeAdapter	mAdapter;
	private ListView			mList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_charge);
		rsakey = MyApplication.getRsaKey();

		// Explicit package so the bind intent resolves to the Play Store billing service, as
		// bindService needs an explicit intent on newer Android releases.
		Intent dummy = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		dummy.setPackage("com.android.vending");
		bindService(dummy, mBillingServiceConn, Context.BIND_AUTO_CREATE);

		// Setup runs with an empty key and debug logging off; its callback continues loading
		// through AlreadyPurchaseItems.
		InAppInit("", false);
		loadLayout();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mIabHelper != null)
			mIabHelper.dispose();
		unbindService(mBillingServiceConn);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass on the activity result
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code InAppBuyItem passes to startIntentSenderForResult. A missing
		// RESPONSE_CODE reads as 0, the billing OK code, so then only resultCode decides.
		if (requestCode == 1001) {
			connectCnt = 0;
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK && responseCode == 0) {
				showLoading();
				savePurchaseLog(purchaseData, signature);
			}
			else {
				// When resultCode is not OK but the response code is 0, nothing is shown; only a
				// non-zero billing code shows the support toast.
				if (responseCode != 0) {
					Toast.makeText(this, "결제오류는 고객센터로 문의해주세요.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_earn_consume_history:
			startActivity(new Intent(this, PointHistoryActivity.class));
			break;
		case R.id.rl_admin:
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ServiceCenterDialog serviceCenterDialog = new ServiceCenterDialog();
			ft.add(R.id.rl_content_bg, serviceCenterDialog, "ServiceCenterDialog");
			ft.commit();
			break;
		}

	}

	private void loadLayout()
	{
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.tv_earn_consume_history).setOnClickListener(this);
		findViewById(R.id.rl_admin).setOnClickListener(this);

		tvPoint = findViewById(R.id.tv_point);
		// The stored point value is a string parsed as a long, so a non-numeric value throws
		// NumberFormatException here.
		tvPoint.setText(Utils.convertCommaString(Long.parseLong(MyApplication.getUserPoint())));

		mAdapter = new PointChargeAdapter(this);
		mList = findViewById(R.id.lv_points);
		mList.setAdapter(mAdapter);
	}

	private void getInAppItems()
	{
		showLoading();
		HttpService mService = new HttpService(this);
		mService.getInappItem(new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						closeLoading();
						// A transport failure or malformed JSON closes the screen, while a parsed
						// reply whose result is not success leaves the list empty.
						if (isSuccess) {
							try {
								JSONObject jObject = new JSONObject(res);
								String result = jObject.getString("result");
								if ("success".equals(result)) {
									mAdapter.addListItem(jObject.getString("items"));
									// Height is fixed from the rows the adapter holds after
									// addListItem, before the list is told to redraw.
									setListViewHeightBasedOnChildren(mList);
									mAdapter.notifyDataSetChanged();
								}
							}
							catch (JSONException e) {
								finish();
							}
						}
						else
							finish();
					}
				});
			}
		});
	}

	/**
	 * Sets the list height to the sum of all row heights plus dividers, so every row is laid out
	 * at full height instead of the list scrolling itself. Each row is built fresh and measured at
	 * most the list's current width with unbounded height. For example, three rows of 120 px with
	 * a 2 px divider give 360 + 2 × 2 = 364 px.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, null, listView);
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	// ////////////////////////////////// InApp Billing ///////////////////////////////
	private void InAppInit(String key, boolean debug)
	{
		// A failed setup shows purchase_fail and closes the activity, so the item list loads only
		// after setup succeeds.
		mIabHelper = new IabHelper(this, key);
		if (debug)
			mIabHelper.enableDebugLogging(true, "IAB");

		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess()) {
					Toast.makeText(PointChargeActivity.this,
							getResources().getString(R.string.purchase_fail),
							Toast.LENGTH_SHORT).show();
					finish();
				}
				else
					AlreadyPurchaseItems();
			}
		});
	}

	/*
	 * 포인트 충전 비용 지불 부분
	 */
	public void InAppBuyItem(String id)
	{
		// The payload joins a 14-digit local timestamp, rsakey and the user ID, then encrypts the
		// result; the billing service returns it inside the purchase data.
		String payload = Utils.getNowDateTime("yyyyMMddHHmmss") + rsakey + MyApplication.GetUserID(this);
		payload = EncryptMgr.encrypt(payload);
		try {
			// Billing API version 3, product type inapp; id is the product ID of the chosen item.
			Bundle buyIntentBundle = mBillingService.getBuyIntent(3,
					getPackageName(), id, "inapp", payload);
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// Without a BUY_INTENT nothing happens and the response code is not read; any
			// exception is only logged.
			if (pendingIntent != null) {
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 소비되지 않은 구매 내역을 불러온 뒤 상품 목록을 요청
	 */
	private void AlreadyPurchaseItems()
	{
		try {
			// A null continuation token asks for the first batch of owned inapp purchases. Any
			// failure is only logged and getInAppItems still runs, leaving the lists null.
			Bundle list = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
			if (list.getInt("RESPONSE_CODE") == 0) {
				unConsumPurchaseDataList = list.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				unConsumSignatureDataList = list.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		getInAppItems();
	}

	/*
	 * productId에 해당하는 미소비 구매 데이터
	 */
	public String unConsumePurchaseData(String strId) {
		// Returns the first unconsumed purchase JSON whose productId equals strId. Entries that
		// fail to parse are skipped, and null means no match or no query data.
		if (unConsumPurchaseDataList == null)
			return null;
		for (int i = 0; i < unConsumPurchaseDataList.size(); i++) {
			String strPurchaseData = unConsumPurchaseDataList.get(i);
			try {
				JSONObject obj = new JSONObject(strPurchaseData);
				if (strId.equals(obj.getString("productId")))
					return strPurchaseData;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Uses the same search as unConsumePurchaseData but returns the signature at the matching
	 * index of the paired list.
	 */
	public String unConsumeSignatureData(String strId) {
		if (unConsumPurchaseDataList == null)
			return null;
		for (int i = 0; i < unConsumPurchaseDataList.size(); i++) {
			String strPurchaseData = unConsumPurchaseDataList.get(i);
			try {
				JSONObject obj = new JSONObject(strPurchaseData);
				if (strId.equals(obj.getString("productId")))
					return unConsumSignatureDataList.get(i);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/*
	 * 결제 완료 동작, 이력 저장까지 된 후에 실행
	 */
	private void cmdConsume(String token)
	{
		try {
			// A non-zero billing code is shown raw in a toast, and a remote failure is only
			// logged.
			int consumerResult = mBillingService.consumePurchase(3,
					getPackageName(), token);
			if (consumerResult != 0)
				Toast.makeText(this, "consume:" + consumerResult, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getResources().getString(R.string.purchase_complete),
						Toast.LENGTH_SHORT).show();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 결제 로그처리 저장을 위한 서비스 요청
	 */
	public void savePurchaseLog(final String purchaseData, final String signature)
	{
		// Each call uses one attempt: calls 1 to 3 send the request, and a failed reply calls this
		// method again. The fourth call, with connectCnt at 4, stops with a non-cancelable dialog
		// that closes the activity.
		connectCnt++;
		if (connectCnt > 3) {
			closeLoading();
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.alarm))
					.setMessage(getResources().getString(R.string.fail_point_charge))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}).setCancelable(false).show();
			return;
		}

		HttpService mService = new HttpService(this);
		mService.savePurchaseLog(signature, purchaseData, new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Consumption runs as soon as the request itself succeeds, before the
						// server's result field is read.
						if (isSuccess) {
							try {
								JSONObject jObj = new JSONObject(purchaseData);
								String strToken = jObj.getString("purchaseToken");

								cmdConsume(strToken);

								// Removes the saved purchase and its signature from the unconsumed
								// lists by value, so later lookups no longer find it.
								if (unConsumPurchaseDataList != null) {
									unConsumPurchaseDataList.remove(purchaseData);
									unConsumSignatureDataList.remove(signature);
									mAdapter.notifyDataSetChanged();
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(PointChargeActivity.this, "JSON " + e.getMessage(), Toast.LENGTH_LONG).show();
							}

							try {
								JSONObject jObject = new JSONObject(res);
								String result = jObject.getString("result");
								if ("success".equals(result)) {
									// Only the displayed total changes: the stored point string is
									// read, raised by addPoint and shown, and this method does not
									// write it back. The broadcast reaches registered receivers
									// only.
									int point = Integer.parseInt(MyApplication.getUserPoint());
									point += addPoint;
									tvPoint.setText(Utils.convertCommaString(point));

									Intent broadcastIntent = new Intent(Common.ACT_UPDATE_MORE);
									broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
									sendBroadcast(broadcastIntent);
								}
								else {
									Toast.makeText(
											PointChargeActivity.this,
											getResources().getString(R.string.purchase_fail),
											Toast.LENGTH_SHORT).show();
								}
							}
							catch (JSONException e) {
								Toast.makeText(PointChargeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							closeLoading();
						}
						else {
							// On transport failure the same data is retried; the loading view
							// stays up until a success or the attempt limit.
							savePurchaseLog(purchaseData, signature);
						}
					}
				});
			}
		});
	}
}
