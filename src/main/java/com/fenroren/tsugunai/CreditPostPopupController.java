/*
 * Asks the player for a credit nickname in a modal dialog and hands a non-empty answer to
 * CreditService, tagged with the highest sponsor tier the shop reports. Once the stored nickname
 * has loaded, it fills the field, so a repeat visit edits the old name. The ResolveCallback passed
 * to show is the single exit: it fires with null for an empty name, or with whatever
 * postCreditNickname delivers.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class CreditPostPopupController {
    private final Activity activity;
    private final LocalizeModel localizeModel;
    private final UserModel userModel;
    private final CreditService creditService;
    private final ShopService shopService;

    public CreditPostPopupController(Activity activity, LocalizeModel localizeModel, UserModel userModel,
                                     CreditService creditService, ShopService shopService) {
        this.activity = activity;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
    }

    // resolve runs when the dialog is done: at once for an empty name, else once the post has finished.
    public void show(final ResolveCallback resolve) {
        final EditText nameField = new EditText(activity);
        // Until the nickname has loaded, the field starts blank.
        if (userModel.isCreditNameLoaded()) {
            nameField.setText(userModel.getCreditNickname());
        }
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so OK
        // is the only way out and resolve always runs.
        new AlertDialog.Builder(activity).setTitle(localizeModel.getString(R.string.credit_post_title))
                .setMessage(localizeModel.getString(R.string.credit_post_message)).setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String nickname = nameField.getText().toString();
                        if (nickname.isEmpty()) {
                            resolve.invoke(null);
                            return;
                        }
                        // The server answer, or null on failure, reaches resolve through
                        // postCreditNickname's done callback.
                        creditService.postCreditNickname(nickname, shopService.getHighestTier(), resolve);
                    }
                }).setCancelable(false).show();
    }
}
