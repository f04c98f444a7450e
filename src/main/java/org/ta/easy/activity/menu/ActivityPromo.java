/*
 * Lets the customer redeem a promo code. The button sends the typed text, with the current taxi
 * service and customer, to a BonusesByPromo request, and the request's listener updates this
 * screen. Both success callbacks replace the form with a green result line, while the known
 * failure codes show an error toast.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.BonusesByPromo;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

public class ActivityPromo extends BaseActivity {
    /**
     * These three views are looked up once in onCreate and then reused by the request callbacks,
     * so getBonuses must run only after onCreate has assigned them.
     */
    private EditText promoField;
    private TextView promoText;
    private Button button;

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_promo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promoField = findViewById(R.id.promoField);
        promoText = findViewById(R.id.promoText);
        button = findViewById(R.id.btnAction);
        set_buttons(button,
            TaxiService.getInstance().getBrandColor());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is sent exactly as typed, including an empty string; nothing is
                // trimmed or checked here.
                getBonuses(promoField.getText().toString());
            }
        });
    }

    public void  getBonuses(String promoCode)
    {
        // Building the request is all this method does; results reach the screen only through the
        // four listener callbacks below.
        new BonusesByPromo(new Options(TaxiService.getInstance(), Customer.getInstance()),promoCode,new BonusesByPromo.OnPromoTaskListener()
        {
            @Override
            public void onSuccess(String amount)
            {
                // The line is built as get_bonuses_text, amount, then the bonuses word, joined by
                // single spaces. For example, an amount of "50" appears between the two strings.
                promoText.setText(String.format("%1$s %2$s %3$s", getString(R.string.get_bonuses_text),amount,getString(R.string.bonuses)));
                promoText.setTextColor(getResources().getColor(R.color.md_green_500));
                // Disabling and hiding the button and field leaves only the result text, so the
                // same code cannot be sent again from this screen.
                button.setEnabled(false);
                promoField.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }

            @Override
            public void onKostyle(String message)
            {
                // Shows the server's message word for word, with the same green styling and hidden
                // form as a success.
                promoText.setText(message);
                promoText.setTextColor(getResources().getColor(R.color.md_green_500));
                button.setEnabled(false);
                promoField.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String code)
            {
                // "-1", "-2" and "-3" map to the not-exists, already-used and generic error
                // toasts. Any other code shows nothing and leaves the form usable.
                switch (code)
                {
                    case "-1":
                        Toasty.error(getBaseContext(), R.string.promo_not_exists,Toast.LENGTH_LONG).show();
                        break;
                    case "-2":
                        Toasty.error(getBaseContext(), R.string.promo_is_used,Toast.LENGTH_LONG).show();
                        break;
                    case "-3":
                        Toasty.error(getBaseContext(), R.string.promo_error,Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void onError(ServerFails fail)
            {

            }
        });
    }
}
