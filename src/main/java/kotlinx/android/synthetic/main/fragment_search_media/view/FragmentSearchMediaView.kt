/*
 * Extension properties that look up each view of the search page by id on whatever View they are
 * called on, so the page's code and tests can read them as properties. Every read runs
 * findViewById again, and it gives null when that view holds no view with the id.
 */
package kotlinx.android.synthetic.main.fragment_search_media.view

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dormelio.sym.R
import com.facebook.ads.NativeAdLayout

// The views of fragment_search_media, written by hand where the synthetic-properties compiler
// plugin once generated them.

val View.progressGetData: ProgressBar? get() = findViewById(R.id.progressGetData)
val View.cardPast: CardView? get() = findViewById(R.id.cardPast)
val View.clAutoDownload: ConstraintLayout? get() = findViewById(R.id.clAutoDownload)
val View.switchAutoDownload: Switch? get() = findViewById(R.id.switchAutoDownload)
val View.edtPastLink: EditText? get() = findViewById(R.id.edtPastLink)
val View.llAds: NativeAdLayout? get() = findViewById(R.id.llAds)
val View.cardInsta: CardView? get() = findViewById(R.id.cardInsta)
val View.cardIGTV: CardView? get() = findViewById(R.id.cardIGTV)
