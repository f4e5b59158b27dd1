/*
 * Shows one attachment link for review before it is saved. An image file is decoded at reduced
 * size and previewed; any other file gets an Open button that hands it to an outside viewer. Save
 * checks write access and the company attachment size limit and stores the edited description. It
 * then runs a ModelSynchronizeTask that may move a temporary file into the attachments directory
 * and upload or queue it, and it reports back through the AttachmentSaveListener. Cancel only
 * dismisses, except that a temporary file picked for upload is deleted.
 */
package com.jalriza.controller.workorder;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.DBUtil;
import com.jalriza.FileUtil;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.model.EFileLink;
import com.jalriza.model.ModelSynchronizeTask;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;

import java.io.File;

public class AttachmentPreviewDialog extends Dialog {
	private EditText description;
	private Button saveButton;
	private Button cancelButton;
	private Button openButton;
	private EFileLink fileModel;
	private AttachmentSaveListener saveListener;
	private TextView name;
	private ImageView imagePreview;
	private TextView imagePreviewLabel;
	/**
	 * Checked only when Save is pressed; without it the dialog still opens and previews the file.
	 */
	private boolean hasWriteAccess;
	/**
	 * Handed to the ModelSynchronizeTask, so it must be set through setForceUpdate before Save is
	 * pressed.
	 */
	private boolean forceUpdate = false;
	/**
	 * When true, a saved link with a positive id is uploaded at once, or queued as an insert when
	 * offline.
	 */
	private boolean uploadFile = false;
	/**
	 * Marks a file outside the attachments directory: Save moves it there, and Cancel deletes it
	 * when uploadFile is also set.
	 */
	private boolean temporaryFile = false;

	/**
	 * Leaves uploadFile and temporaryFile false, so Save only synchronizes the model.
	 */
	public AttachmentPreviewDialog(Context context, EFileLink fileModel,
			AttachmentSaveListener listener, boolean hasWriteAccess) {
		super(context);
		this.fileModel = fileModel;
		this.saveListener = listener;
		this.hasWriteAccess = hasWriteAccess;
	}

	public AttachmentPreviewDialog(Context context, EFileLink fileModel,
			AttachmentSaveListener listener, boolean hasWriteAccess,
			boolean uploadFile, boolean temporaryFile) {
		this(context, fileModel, listener, hasWriteAccess);
		this.uploadFile = uploadFile;
		this.temporaryFile = temporaryFile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dispatch_attachment_preview);

		this.name = (TextView) findViewById(R.id.attachmentName);
		this.imagePreview = (ImageView) findViewById(R.id.imagePreview);
		this.imagePreviewLabel = (TextView) findViewById(R.id.imagePreviewLabel);
		this.description = (EditText) findViewById(R.id.imageDescription);
		this.saveButton = (Button) findViewById(R.id.save);
		this.cancelButton = (Button) findViewById(R.id.cancel);
		this.openButton = (Button) findViewById(R.id.openFile);

		// A null bitmap, from a missing or undecodable file, switches the dialog to the Open
		// button instead of the preview.
		Bitmap image = this.tryGetImage();
		if (image != null) {
			this.imagePreview.setImageBitmap(image);
			this.imagePreview.setVisibility(View.VISIBLE);
			this.imagePreviewLabel.setVisibility(View.VISIBLE);
			this.openButton.setVisibility(View.GONE);
		} else {
			this.imagePreview.setVisibility(View.GONE);
			this.imagePreviewLabel.setVisibility(View.GONE);
			this.openButton.setVisibility(View.VISIBLE);
			this.openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachmentPreviewDialog.this.openFile();
				}
			});
		}
		this.name.setText(FileUtil.getNameFromPath(this.fileModel.getFilePath()));
		this.description.setText(this.fileModel.getSubject());
		this.saveButton.setOnClickListener(new SaveClickListener());
		this.cancelButton.setOnClickListener(new CancelClickListener());

		this.setTitle(R.string.attachment_preview);

		// Keeps the keyboard closed when the dialog opens, even though it holds an editable
		// description.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Returns the dialog so the call can be chained after the constructor.
	 */
	public AttachmentPreviewDialog setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
		return this;
	}

	/**
	 * The first pass reads only the bounds to get the width. The second decodes with a
	 * power-of-two sample size, so the bitmap ends at least as wide as the screen but less than
	 * twice as wide, unless the image is narrower. A file BitmapFactory cannot decode leaves
	 * outWidth at -1, the loop never runs, and the result is null.
	 */
	private Bitmap tryGetImage() {
		Bitmap bitmap = null;
		File file = this.fileModel.getFile();
		if (file != null) {
			Display display = ((WindowManager) this.getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();

			/* Calculate a reasonable size to display. */
			int width = display.getWidth();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int actualWidth = options.outWidth;

			/*
			 * Since we haven't actually loaded the bitmap, the "scale" is just
			 * the size we should divide by in order to shrink the bitmap so
			 * that it's close to the desired size.
			 */
			int scale = 1;
			// Example: screen 720 and image 3000 wide; 1500 >= 720 gives scale 2, 750 >= 720 gives
			// scale 4, and 375 < 720 stops, so the decoded width is 750.
			while (actualWidth / scale / 2 >= width) {
				scale *= 2;
			}

			/* Load the image, downsampled by our scaling factor. */
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		}
		return bitmap;
	}

	private void openFile() {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = this.fileModel.getFile();
		// A link whose file could not be loaded has no file to open.
		if (file == null) {
			Toast.makeText(this.getContext(), R.string.error_cannot_open_file, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.setData(Uri.fromFile(file));
		MimeTypeMap myMime = MimeTypeMap.getSingleton();

		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension; an unknown
		// extension yields a null type.
		String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		String type = myMime.getMimeTypeFromExtension(ext);
		intent.setDataAndType(Uri.fromFile(file), type);

		// With no installed app for the type, ActivityNotFoundException is raised and shown as a
		// toast.
		try {
			this.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this.getContext(), R.string.error_no_default_app_assigned,
					Toast.LENGTH_SHORT).show();
		}
	}

	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only a temporary file picked for upload is removed; every other file is left in
			// place.
			if (AttachmentPreviewDialog.this.uploadFile && AttachmentPreviewDialog.this.temporaryFile)
				fileModel.getFile().delete();
			AttachmentPreviewDialog.this.dismiss();
		}
	}

	private class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!AttachmentPreviewDialog.this.hasWriteAccess) {
				Toast.makeText(getContext(),
						R.string.You_do_not_have_permissions_to_edit_slot,
						Toast.LENGTH_SHORT).show();
			} else {
				/* Documents must considering file size option */
				double fileSizeMaxInMb = 0;
				// The limit comes from row _id 1 of MICCompanyPref; with no row it stays 0, so any
				// non-empty file is rejected.
				Cursor cursor = null;
				try {
					cursor = fileModel.getDB().query(
							"MICCompanyPref",
							new String[] { "MiscMaxAttachmentSize" },
							"_id = ?",
							new String[] { "1" }, null, null, null);

					if (cursor.moveToFirst())
						fileSizeMaxInMb = cursor.getDouble(cursor
								.getColumnIndex("MiscMaxAttachmentSize"));
				} finally {
					DBUtil.safeCloseCursor(cursor);
				}

				// A missing file counts as size 0, which skips the limit check entirely. Example:
				// 3145728 bytes is 3.0 MB at 1048576 bytes per MB, and it is rejected when the
				// limit is 2.5.
				long actualFileSize = AttachmentPreviewDialog.this.fileModel.getFile() == null ? 0
						: AttachmentPreviewDialog.this.fileModel.getFile().length();
				if (actualFileSize != 0)
				{
					double fileSizeInMb = actualFileSize / 1048576d;
					if (fileSizeInMb > fileSizeMaxInMb) {
						Toast.makeText(
								AttachmentPreviewDialog.this.getContext(),
								AttachmentPreviewDialog.this.getContext().getString(
										R.string.warning_file_size_more_than_limit,
										fileSizeMaxInMb), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

				// Set before the task starts, so the model it synchronizes already carries the
				// flag and the new subject.
				AttachmentPreviewDialog.this.fileModel.setIsAttached(true);
				// An empty description is stored as null rather than as an empty string.
				if (AttachmentPreviewDialog.this.description.getText().toString().equals(""))
					AttachmentPreviewDialog.this.fileModel.setSubject(null);
				else
					AttachmentPreviewDialog.this.fileModel.setSubject(AttachmentPreviewDialog.this.description
							.getText().toString());

				new ModelSynchronizeTask(AttachmentPreviewDialog.this.getContext(),
						AttachmentPreviewDialog.this.fileModel,
						AttachmentPreviewDialog.this.forceUpdate) {
					@Override
					public Boolean call() throws Exception
					{
						// The base synchronization runs first, so the move below reads getId()
						// only after it.
						Boolean result = super.call();
						if (temporaryFile) {
							File tempFile = fileModel.getFile();//old file name
							// The file is copied into a directory named after the link id, keeping
							// its file name, and then the temporary copy is deleted.
							File newFilePath = Config.getAttachmentsDir(String
									.valueOf(fileModel.getId()));
							newFilePath.mkdirs();
							File newFile = new File(newFilePath, FileUtil.getNameFromPath(fileModel.getFilePath()));
							FileUtil.copyFile(tempFile, newFile);
							tempFile.delete();//remove the old file
							
							fileModel.setFile(newFile);//new file name with new path
							// Cleared so the moved file is no longer treated as temporary.
							temporaryFile = false;
						}
						// Online, a ServerException queues an insert record through DataService
						// and is then rethrown, so onException reports it. Offline, the insert is
						// queued directly.
						if (uploadFile && fileModel.getId() > 0) {
							if(Util.checkInternetConnection(AttachmentPreviewDialog.this.getContext())) {
								try {
									DataService.uploadAttachmentFile(0, fileModel.getTransID(), 
											fileModel.getId(), fileModel.getFile());
								} catch (ServerException se) {
									se.printStackTrace();
									DataService.recordInsert(fileModel.getDB(), fileModel.getTableName(), fileModel.getId());
									
									throw se;
								}
							} else {
								DataService.recordInsert(fileModel.getDB(), fileModel.getTableName(), fileModel.getId());
							}
						}
						// Offline, a link with a positive id whose changed values are not empty is
						// also queued as an update.
						if(!Util.checkInternetConnection(AttachmentPreviewDialog.this.getContext())) {
							if(fileModel.getId() > 0 && !fileModel.getChangedContentValues().toString().equals(""))
								DataService.recordUpdate(fileModel.getDB(), fileModel.getTableName(), fileModel.getId());
						}
						return result;
					}

					@Override
					protected void onSuccess(Boolean result) throws Exception {
						// A false result shows an error and still dismisses; the listener is
						// called only on success here.
						if (result) {
							if (AttachmentPreviewDialog.this.saveListener != null) {
								AttachmentPreviewDialog.this.saveListener.onSave();
							}
						} else {
							Toast.makeText(AttachmentPreviewDialog.this.getContext(),
									R.string.error_saving_attachment, Toast.LENGTH_LONG)
									.show();
						}
						AttachmentPreviewDialog.this.dismiss();
					}

					@Override
					protected void onException(Exception e) throws RuntimeException {
						e.printStackTrace();
						Toast.makeText(
								AttachmentPreviewDialog.this.getContext(),
								AttachmentPreviewDialog.this.getContext().getString(
										R.string.error_saving_attachment_msg,
										e.getMessage()), Toast.LENGTH_LONG).show();
						// Unlike a false result, an exception still calls onSave, so the caller is
						// notified even when sync or upload threw.
						if (AttachmentPreviewDialog.this.saveListener != null) {
							AttachmentPreviewDialog.this.saveListener.onSave();
						}
						AttachmentPreviewDialog.this.dismiss();
					}
				}.execute();
			}
		}
	}
}
