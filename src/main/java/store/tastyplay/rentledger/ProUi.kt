package store.tastyplay.rentledger

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import java.util.WeakHashMap

// PRO gate of the yearly PDF and CSV: the action runs only when the shop says PRO is paid.
internal object ProUi {
    private val offers = WeakHashMap<ComponentActivity, MutableState<String?>>()
    fun offer(activity: ComponentActivity): MutableState<String?> = offers.getOrPut(activity) { mutableStateOf(null) }
    fun guard(activity: ComponentActivity, title: String, action: () -> Unit) {
        if (ShopBilling.isPaid(BuildConfig.PRO_PRODUCT)) action() else offer(activity).value = title
    }
}

/** Shows the app, and over it the PRO offer that ProUi.guard opened for this activity. */
@Composable
internal fun ProShell(content: @Composable () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val offer = remember(activity) { ProUi.offer(activity) }
    content()
    offer.value?.let { title ->
        // The buy button only opens the shop's page in the browser; the app sends nothing.
        val page = Uri.parse(BuildConfig.COMMERCE_URL).buildUpon().appendQueryParameter("product", BuildConfig.PRO_PRODUCT).build()
        AlertDialog(onDismissRequest = { offer.value = null }, title = { Text(BuildConfig.PRO_NAME) },
            text = { Column { Text(title, fontWeight = FontWeight.Bold); Text(BuildConfig.PRO_VALUE_LONG); Text("Цена: ${BuildConfig.PRO_PRICE_RUB} ₽") } },
            confirmButton = { TextButton({ offer.value = null; activity.startActivity(Intent(Intent.ACTION_VIEW, page)) }, enabled = BuildConfig.COMMERCE_READY) { Text("Купить PRO") } },
            dismissButton = { TextButton({ offer.value = null }) { Text("Закрыть") } })
    }
}
