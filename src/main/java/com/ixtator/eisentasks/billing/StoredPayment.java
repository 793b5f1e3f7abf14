package com.ixtator.eisentasks.billing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import roboguice.util.Ln;

/**
 * Payment receipt of a user, stored in the app's private file storage so that it can be restored later.
 */
public class StoredPayment implements Serializable {

	private static final String STORAGE_FILENAME_PREFIX = "storedpayment_";
	private static final long serialVersionUID = 2127099116888978114L;
	private long userId;
	private Date timestamp;
	private String itemId;
	private String signedData;
	private String signature;

	//after validation, "validated" gets changed to true
	private boolean validated = false;

	public StoredPayment(long userId, Date timestamp, String itemId, String signedData, String signature) {
		this.userId = userId;
		this.timestamp = timestamp;
		this.itemId = itemId;
		this.signedData = signedData;
		this.signature = signature;
	}

	public void backup(Context context) throws IOException {
		Ln.i("Saving payment receipt to private app data directory - UserID: " + this.userId);
		// One file per user, for example "storedpayment_42" for user 42. MODE_PRIVATE overwrites
		// an earlier receipt.
		ObjectOutputStream os = new ObjectOutputStream( context.openFileOutput( STORAGE_FILENAME_PREFIX + userId, Context.MODE_PRIVATE ) );
		os.writeObject(this);
		os.close();		
	}

	public void remove() {
		// Always throws, so nothing can be deleted through this method.
		throw new UnsupportedOperationException();
	}

	/**
	 * @param userId The user ID to restore
	 * @param context An app context to use for file storage access
	 * @return The restored PRO receipt or null if none is present for the User 
	 */
	public static StoredPayment restore(long userId, Context context) {
		Ln.i("Restoring payment receipt from private app data directory");
		String filename = STORAGE_FILENAME_PREFIX + userId;
		File file = context.getFileStreamPath(filename);
		StoredPayment payment = null;
		// A missing file gives null without trying to read it.
		if( file.exists() ) {
			try {
				ObjectInputStream objectInput = new ObjectInputStream(context.openFileInput(filename));
				payment = (StoredPayment) objectInput.readObject();
				objectInput.close();
			} catch (Exception e) {
				Ln.e(e, "Unable to restore payment receipt!");
			}
		}
		return payment;
	}
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getSignedData() {
		return signedData;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

}
