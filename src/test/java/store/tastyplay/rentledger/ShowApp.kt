package store.tastyplay.rentledger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/** "Starts" the app for a person: `mvn -q test -Dtest=ShowApp` prints the screen's semantics tree. */
@RunWith(RobolectricTestRunner::class)
class ShowApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }

    companion object {
        /** for exec:java / exec:exec: Robolectric needs a JUnit runner, so run this class through JUnitCore */
        @JvmStatic fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(ShowApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
