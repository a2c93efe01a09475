/*
 * Shows a WmsService's title, abstract and contact details in a dialog fragment, with an optional
 * image and one close button. newInstance puts the service, the image resource id and a flag in
 * the arguments bundle. onCreate reads the service back from those arguments, and onCreateView
 * fills the layout, building the contact block with buildContactText and making its email
 * addresses tappable.
 */
package com.elnono.spatial.mapoverlays.online.wms;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.capabilities.WmsService;

public class WmsInfoDialog extends DialogFragment {

    /**
     * Must be non-null before onCreateView runs, since every text field reads from it.
     */
    private WmsService capabilities;
    /**
     * Application context assigned in onCreateView, and buildContactText depends on it, so that
     * method can only run after the assignment.
     */
    private Context context;

    private View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            dismiss();
        }
    };

    /**
     * The image id is stored only when it is positive. getInt returns 0 for a missing key, so 0 or
     * a negative id hides the image view.
     */
    public static WmsInfoDialog newInstance(WmsService gp, int image,
                                            boolean allButtons) {
        WmsInfoDialog f = new WmsInfoDialog();
        Bundle args = new Bundle();
        args.putBoolean("allbuttons", allButtons);
        if (image > 0) {
            args.putInt("image", image);
        }
        // kept in the arguments too, so a dialog that the system recreates still has it
        args.putSerializable("capabilities", gp);
        f.setArguments(args);
        f.setCapabilities(gp);
        return f;
    }

    public void setCapabilities(WmsService capabilities) {
        this.capabilities = capabilities;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are the only source of the service after the system recreates the
        // fragment, so the value is read again here. WmsService must be Serializable for
        // putSerializable to accept it.
        capabilities = (WmsService) getArguments().getSerializable("capabilities");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity().getApplicationContext();

        String infoTitle = context.getResources().getString(R.string.wms_info);
        getDialog().setTitle(infoTitle);

        int image = getArguments().getInt("image");

        boolean allButtons = getArguments().getBoolean("allbuttons");
        View vi = inflater.inflate(R.layout.wms_info_dialog, container, false);
        TextView titleFound = (TextView) vi.findViewById(R.id.InfoTextTitle);

        titleFound.setText(capabilities.getServiceTitle());
        TextView descFound = (TextView) vi.findViewById(R.id.InfoTextDesc);

        descFound.setText(capabilities.getServiceAbstract());

        TextView infoFound = (TextView) vi.findViewById(R.id.InfoTextInfo);
        infoFound.setText(buildContactText());

        // Linkify wraps each email address in a clickable span. LinkMovementMethod is needed so
        // taps on those spans are handled by the TextView.
        SpannableString s = new SpannableString(buildContactText());
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
        infoFound.setText(s);
        infoFound.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView myImage = (ImageView) vi.findViewById(R.id.Image);
        // A positive id must name a bitmap drawable; any other drawable type fails the cast to
        // BitmapDrawable.
        if (image > 0) {
            Drawable dr = ContextCompat.getDrawable(context, image);
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            myImage.setImageBitmap(bitmap);
        } else {
            myImage.setVisibility(View.GONE);
        }

        Button dismissButton = (Button) vi.findViewById(R.id.okdialogbutton);

        dismissButton.setText(R.string.close);
        dismissButton.setOnClickListener(dismissListener);
        // This later call replaces the text set earlier, so the button shows the txt_ok string.
        dismissButton.setText(context.getResources().getString(
                R.string.txt_ok));
        // Wrap-content size with weight 1.0 inside the table layout.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        dismissButton.setLayoutParams(params);
        return vi;
    }

    /**
     * Joins each localized label with its value, using blank lines between the person,
     * organization, address, phone/email, fees and access groups. Java string concatenation writes
     * "null" for any missing value. The contact information and its address must be non-null; the
     * capabilities task always sets both.
     */
    private String buildContactText() {
        String infoText = context.getResources().getString(
                R.string.contact_point)
                + " "
                + capabilities.getContactInformation().getPersonName()
                + System.getProperty("line.separator")
                + System.getProperty("line.separator");
        infoText += context.getResources()
                .getString(R.string.contact_org)
                + " "
                + capabilities.getContactInformation().getOrganization()
                + System.getProperty("line.separator")
                + System.getProperty("line.separator");

        infoText += context.getResources().getString(
                R.string.contact_address)
                + " "
                + capabilities.getContactInformation().getAddress().getStreetAddress()
                + System.getProperty("line.separator");
        infoText += context.getResources().getString(R.string.contact_city)
                + " "
                + capabilities.getContactInformation().getAddress().getCity()
                + System.getProperty("line.separator");
        infoText += context.getResources().getString(
                R.string.contact_province)
                + " "
                + capabilities.getContactInformation().getAddress().getStateOrProvince()
                + System.getProperty("line.separator");
        infoText += context.getResources().getString(
                R.string.contact_post_code)
                + " "
                + capabilities.getContactInformation().getAddress().getPostCode()
                + System.getProperty("line.separator");
        infoText += context.getResources().getString(
                R.string.contact_country)
                + " "
                + capabilities.getContactInformation().getAddress().getCountry()
                + System.getProperty("line.separator")
                + System.getProperty("line.separator");

        // Phone and email are read from the address object, which is where the capabilities task
        // stores them.
        infoText += context.getResources().getString(
                R.string.contact_phone)
                + " "
                + capabilities.getContactInformation().getAddress().getPhone()
                + System.getProperty("line.separator");
        infoText += context.getResources().getString(
                R.string.contact_email)
                + " "
                + capabilities.getContactInformation().getAddress().getEmail()
                + System.getProperty("line.separator")
                + System.getProperty("line.separator");

        infoText += context.getResources().getString(
                R.string.wms_fees)
                + " "
                + capabilities.getFees()
                + System.getProperty("line.separator")
                + System.getProperty("line.separator");
        // The last entry has no trailing separator, so the text ends right after the access
        // constraints.
        infoText += context.getResources().getString(
                R.string.wms_access)
                + " "
                + capabilities.getAccessConstraints();
        return infoText;
    }
}
