/*
 * Sets up the app's single activity: it inflates the view binding and connects both the bottom
 * navigation bar and the action bar to the navigation host, so the four tabs count as top-level
 * destinations with no Up arrow. It then applies the saved theme choice and tints the action bar
 * with the theme's primary colour. Up presses go to the same navigation controller first.
 */
package ch.lantemex.focal

import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import ch.lantemex.focal.databinding.ActivityMainBinding
import ch.lantemex.focal.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController : NavController
    private lateinit var sharedPreferences : SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        // The content view must be set before the navigation controller is looked up, because that
        // lookup searches the activity's view hierarchy for the host fragment.
        setContentView(binding.root)

        val navView: BottomNavigationView = binding.navView
        navController = findNavController(R.id.nav_host_fragment_activity_main)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_calendar,
                R.id.navigation_feed,
                R.id.navigation_favorites,
                R.id.navigation_settings
            )
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Reads the saved theme preference and falls back to the system option string when nothing
        // has been stored yet.
        SettingsFragment.setTheme(this, sharedPreferences.getString(getString(R.string.key_theme), getString(R.string.system)))
        val typedValue = TypedValue()
        // With the last argument true, attribute references are followed, so typedValue.data holds
        // the final colour integer used for the action bar background.
        this.theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(typedValue.data))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The controller pops its own back stack first; the default activity handling runs only
        // when there is nothing left to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }
}
