package store.tastyplay.rentledger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The start: shows the app root that RentContent holds (ProShell around RentApp). */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = RentContent.proApp)
    }
}
