package com.syvinia.videomessenger.UI.Util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.R;

import java.io.InputStream;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Horizontal chip showing a contact's display name and photo.
 */

@EView
public class UserChipView extends LinearLayout {

    /**
     * Inflates user_chip_view into this layout during construction, so the child views can be
     * found before onFinishInflate runs.
     */
    public UserChipView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;


      this.setOrientation(LinearLayout.HORIZONTAL);
      View.inflate(context, R.layout.user_chip_view, this);
    }


    /**
     * Used in a background thread to reach the content resolver for the contact photo.
     */
    Context context;
    // non view members
    public Contact contact;

    // views
    @ViewById(R.id.contactImageView)
    public ImageView contactImageView;

    @ViewById(R.id.contactTextView)
    public TextView contactTextView;

    /**
     * Through UserChipView_, this runs on a background executor, so the contact lookup stays off
     * the UI thread. The text is then handed back through renderContactText.
     */
    @Background
    public void setContactText(Contact sourceContact) {
      sourceContact.fetchContactDetails();
      renderContactText( sourceContact.getDisplayName());
    }

    /**
     * Through UserChipView_, this is posted to the UI thread, which is the only thread allowed to
     * touch contactTextView.
     */
    @UiThread
    public void renderContactText(String text) {
      contactTextView.setText(text);
    }


    /**
     * Fetches details first so that contactId is filled in before the photo lookup.
     */
    @Background
    public void setContactImage(Contact sourceContact) {
      sourceContact.fetchContactDetails();
      Bitmap contactImage = loadContactPhoto(context.getContentResolver(), sourceContact.contactId);
      renderContactImage(contactImage);
    }

    @UiThread
    public void renderContactImage(Bitmap contactImage) {
      // A contact with no photo, or one that does not exist, gets the null_user placeholder
      // instead of an empty image.
      if (contactImage != null) {
        contactImageView.setImageBitmap(contactImage);
      } else {
        contactImageView.setImageDrawable(getResources().getDrawable(R.drawable.null_user));
        contactImageView.invalidate();
      }
    }

    /**
     * Load a contact photo thumbnail for the specified contact id.
     *
     * @param cr the content resolver to use for querying
     * @param id the contact id to get the thumbnail for
     * @return a bitmap containing the contact's thumbnail, or null if the contact doesn't exist or
     *         has no thumbnail
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
      Bitmap bitmap = null;
      Uri uri = ContentUris.withAppendedId(
          ContactsContract.Contacts.CONTENT_URI, id);
      InputStream input = ContactsContract.Contacts
          .openContactPhotoInputStream(cr, uri);
      if (input != null) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Halves each dimension and keeps a quarter of the pixels, so a 96x96 thumbnail decodes to
        // 48x48.
        bmOptions.inSampleSize = 2;
        bitmap = BitmapFactory.decodeStream(input, null, bmOptions);
      }
      return bitmap;
    }



}
