/*
 * Collects a new online service from a dialog and turns the entry into a ServiceDefinition. The OK
 * button calls addService, which checks the URL, names the service and stores any credentials in
 * encrypted form. It then either starts the matching capabilities activity, passing the definition
 * or its URL, or inserts a tiled service straight into the GeoPackage store. Title, info text and
 * service type travel in the fragment arguments.
 */
package com.elnono.spatial.mapoverlays.online;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnono.spatial.R;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.mapoverlays.online.wfs.AddWFSService;
import com.elnono.spatial.mapoverlays.online.wms.AddWMSService;
import com.elnono.spatial.mapoverlays.online.wmts.AddWMTSService;
import com.elnono.spatial.session.ResetHub;
import com.elnono.spatial.tiles.ServiceDefinition;
import com.elnono.spatial.utilities.AesCrypto;
import com.elnono.spatial.utilities.MapUtils;

/**
 * Asks for the name, URL and optional credentials of a new online service. WMS (100), WMTS (108)
 * and WFS (105) services go on to their capabilities screens; the tiled types (101 ESRI, 103 XYZ)
 * are stored at once.
 */
public class AddServiceDialog extends DialogFragment {

    /**
     * Keeps the parameters in the arguments bundle rather than in fields, so onCreateDialog can
     * read them again when the system recreates the fragment.
     */
    public static AddServiceDialog newInstance(@StringRes int title, @StringRes int info, int serviceType) {
        AddServiceDialog dialog = new AddServiceDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("info", info);
        args.putInt("serviceType", serviceType);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.add_service_dialog, null);
        ((TextView) view.findViewById(R.id.service_info)).setText(args.getInt("info"));
        EditText nameView = view.findViewById(R.id.service_name);
        EditText urlView = view.findViewById(R.id.service_url);
        EditText userView = view.findViewById(R.id.service_user);
        EditText passwordView = view.findViewById(R.id.service_password);
        int serviceType = args.getInt("serviceType");
        // WFS layers carry no credentials here
        if (serviceType == 105) {
            // The hidden fields stay empty, so addService never builds a security key for a WFS
            // entry.
            userView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
        // Name and URL are trimmed before use; user name and password are passed exactly as typed.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getInt("title"))
                .setView(view)
                .setPositiveButton(R.string.txt_ok, (dialog, which) -> addService(serviceType,
                        nameView.getText().toString().trim(), urlView.getText().toString().trim(),
                        userView.getText().toString(), passwordView.getText().toString()))
                .setNegativeButton(R.string.txt_cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    private void addService(int serviceType, String name, String url, String user, String password) {
        Context context = requireActivity();
        if (url.isEmpty()) {
            Toast.makeText(context, R.string.service_url_missing, Toast.LENGTH_LONG).show();
            return;
        }
        ServiceDefinition definition = new ServiceDefinition();
        definition.setServiceType(serviceType);
        // An empty name falls back to the URL, so once the URL check passes the stored name is
        // never empty.
        definition.setName(name.isEmpty() ? url : name);
        definition.setBaseUrl(url);
        // Credentials are stored only when both fields are filled; the two encrypted values are
        // joined with "$$$", which is the form AddWMSService splits apart again.
        if (!user.isEmpty() && !password.isEmpty()) {
            String key = MapUtils.Companion.getPublicKey();
            definition.setSecurityKey(AesCrypto.encryptString(user, key) + "$$$" + AesCrypto.encryptString(password, key));
        }

        Intent intent;
        Bundle bundle = new Bundle();
        switch (serviceType) {
            case 100:
                intent = new Intent(context, AddWMSService.class);
                // The WMS screen receives the whole definition as JSON, and ACTION 0 tells it to
                // insert rather than update.
                bundle.putString("SERVICE_DEFINITION", definition.getDefinition());
                bundle.putInt("ACTION", 0);
                intent.putExtra("ADD_WMS", bundle);
                break;
            case 108:
                intent = new Intent(context, AddWMTSService.class);
                bundle.putString("SERVICE_DEFINITION", definition.getDefinition());
                intent.putExtra("ADD_WMTS", bundle);
                break;
            case 105:
                // The WFS screen gets only the URL and the display name, not the definition.
                intent = new Intent(context, AddWFSService.class);
                intent.putExtra("WFS_SERVICE_URL", url);
                intent.putExtra("WFS_LAYER_NAME", definition.getName());
                break;
            default:
                // tiled services: base URL and query go to base_url and url_parameters
                int query = url.indexOf('?');
                // Example: "base?key=1" gives base URL "base" and parameters "key=1"; a URL
                // without '?' keeps its whole text as the base URL.
                if (query >= 0) {
                    definition.setBaseUrl(url.substring(0, query));
                    definition.setUrlParameters(url.substring(query + 1));
                }
                GeoPackageStore.insertOnlineService(definition);
                // Only the ESRI and XYZ types trigger the reset; any other type that reaches
                // default is stored without one.
                if (serviceType == 103 || serviceType == 101) {
                    ResetHub.accessor.getInstance().reset();
                }
                return;
        }
        // Reached only from the WMS, WMTS and WFS cases, because default returns after storing.
        startActivity(intent);
    }
}
