/*
 * Shows the saved accounts as a list and sends the user to WelcomePageLogin to add, log in to, or
 * edit an account. onResume reloads the account names and the Account objects from the AccountDB
 * singleton into two lists that the adapter reads by the same row position. Each row's buttons
 * build an Intent from that row's Account. Deleting goes through a confirm dialog and then updates
 * AccountDB, both lists and the view. Whenever the list ends up empty, the add screen is opened.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talvotra.unit.Account;
import com.talvotra.unit.AccountDB;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo extends BaseActivity{
	private ImageButton addBtn;
	private ImageButton editBtn;
	private ImageButton deleteBtn;
	private Button accountsBtn;
	private ListView accountListview=null;	
	/**
	 * The adapter holds this same List object, so filling it in onResume changes what the adapter
	 * shows without building a new adapter.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * getView and the click handlers read this list by row position, so entry i here must be the
	 * account whose name is at i in list.
	 */
	private ArrayList<Account> accountList = new ArrayList<Account>();	
	private ListViewAdapter adapter=null;
	private ProgressDialog pd = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_logininfo);
		
		addBtn=(ImageButton)findViewById(R.id.addAction);		
		accountListview=(ListView)findViewById(R.id.account_listview);
		// The adapter is built once here and later refreshed through notifyDataSetChanged, which
		// works because it keeps a reference to list.
		adapter =new ListViewAdapter(this,list);		
		accountListview.setAdapter(adapter);
		//add action
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {               
				Intent intent = new Intent(AccountInfo.this,
			    		WelcomePageLogin.class);
			    intent.putExtra("action", "add");
			    startActivity(intent);																
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent();
		// Both lists are cleared before adding, so coming back from another screen reloads the
		// rows instead of adding duplicates.
		accountList.clear();
		accountList.addAll(AccountDB.getInstance().getaccountlist());
		list.clear();
		list.addAll(AccountDB.getInstance().getaccountnamelist());
		// With no saved accounts there is nothing to choose, so the add screen opens straight
		// away; the adapter is still refreshed below.
		if (list.size() == 0) {
			 intent = new Intent(this, WelcomePageLogin.class);
			 intent.putExtra("action", "add");
			 startActivity(intent);
		}
		adapter.notifyDataSetChanged();		
	}
	private class ListViewAdapter extends BaseAdapter {		
		
		Context context;
		AccountDB accountdb = AccountDB.getInstance();
		private List<String> list = null;
		private LayoutInflater mInflater;
		/**
		 * One Intent is shared by every row and click in this adapter, so extras put by an earlier
		 * click stay on it unless a later click sets the same key.
		 */
		Intent intent = new Intent(AccountInfo.this,WelcomePageLogin.class);
		public ListViewAdapter(Context context,List<String> list) {
            this.context = context;
            this.list = list;
            mInflater = LayoutInflater.from(context);
	     }
	     @Override
	   	 public int getCount() {	
	   		return list.size();
	   	}
	   	@Override
	   	public Object getItem(int position) {
	   		return null;
	   	}
	   	@Override
	   	public long getItemId(int position) {
	   		return 0;
	   	}
	   	@Override
	   	public View getView(final int position, View convertView, ViewGroup parent) {
	   		// A new row view is inflated on every call and convertView is not reused; the outer
	   		// button fields end up pointing at the most recently built row.
	   		View listone = mInflater.inflate(
	   				R.layout.adapter_account_listview, null);
	   		
		    accountsBtn = (Button) listone.findViewById(R.id.accountbtn);
		    editBtn = (ImageButton)listone.findViewById(R.id.editbtn);
		    deleteBtn = (ImageButton)listone.findViewById(R.id.deletebtn);
		    accountsBtn.setText(list.get(position));
		    // The order is IP, display name, email, key, so the screen that reads loginArray or
		    // editArray must use that order.
		    final ArrayList<String> loginArray = new ArrayList<String>();
		    loginArray.add(accountList.get(position).getAccountIP());
		    loginArray.add(accountList.get(position).getAccountDisplayname());
		    loginArray.add(accountList.get(position).getAccountEmail());
		    loginArray.add(accountList.get(position).getAccountKey());
		    accountsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "action" value sent here is "login", and the row's account ID is added
					// so the next screen knows which account was chosen.
					intent.putExtra("action", "login");
					intent.putExtra("account_id", accountList.get(position).getAccountID());
					intent.putStringArrayListExtra("loginArray", loginArray);
					startActivity(intent);
				}
		    });		    
		    deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AccountInfo.this);
	     			dialogBuilder.setTitle(R.string.account_info_delete);
                    dialogBuilder.setMessage(R.string.confirm_delete);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        	//delete account
                        	accountdb.removeAccountByAccountID(accountList.get(position).getAccountID());
        			    	// The database entry is removed by ID first, then the same position is
        			    	// removed from both lists so names and accounts stay aligned.
        			    	list.remove(position);		
        			    	accountList.remove(position);
        			    	adapter.notifyDataSetChanged();					
        					// Deleting the last account leaves an empty list, so the add screen
        					// opens just as onResume would.
        					if(list.size() == 0){
        						intent.putExtra("action", "add");
        						startActivity(intent);
        					}
                        }
                    });                   
                    dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();					
				}
		    });
		    editBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent.putStringArrayListExtra("editArray", loginArray);
					// The account ID is joined onto the action text, so an account with ID 7 gives
					// the action "edit7", and the ID is also sent on its own.
					intent.putExtra("action", "edit"+accountList.get(position).getAccountID());
					intent.putExtra("account_id", accountList.get(position).getAccountID()); 
					startActivity(intent);					
				}
		    });
			return listone;
		}
		
	}
}
