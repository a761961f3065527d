/*
 * Adds the lesson detail screen to the navigation graph, reachable from three URI patterns or from
 * navigateToLesson. Each entry decodes its typed route, builds a LessonDetailViewModel for the id
 * prefix and passes it to LessonDetailsView. Taps from the view go through onAction, which calls
 * the view model, opens the author page, or sets the two remembered dialog states. Those states
 * are read later in the same composition to show PremiumDialog with download or lesson wording.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute
import app.compose.PremiumDialog
import app.content.ContentFetchServiceImpl
import app.content2.Analytics
import app.content2.AuthorImageUrls
import app.content2.Source
import app.downloads.ReaderUserLessonService
import app.lesson.details.ContentType
import app.lesson.details.LessonDetailViewModel
import app.lesson.details.LessonDetailsView
import app.navtypes.NavTypes
import kotlin.reflect.typeOf
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager

fun NavGraphBuilder.addLessonDeepLinkDestination(
  navController: NavController
) {
  // The third pattern uses a host from string resources, so which links match depends on that
  // resource's value.
  val deepLinkHost = navController.context.getString(R.string.deep_link_host)
  val deepLinks = listOf(
    navDeepLink { uriPattern = "lessonapp://lessons/{documentId}" },
    navDeepLink { uriPattern = "https://lessonapp.example/lessons/{documentId}" },
    navDeepLink { uriPattern = "https://$deepLinkHost/lessons/{documentId}" },
  )
  // Without this mapping the Source field of the route could not be written to or read from
  // navigation arguments.
  val typeMap = mapOf(typeOf<Source>() to NavTypes.sourceType())
  composableWithSlideAnimation<LessonDeepLinkRoute>(
    typeMap = typeMap,
    deepLinks = deepLinks,
  ) {
    val route = it.toRoute<LessonDeepLinkRoute>()
    val context = LocalContext.current
    val userLessonService = ReaderUserLessonService.getInstance(context)
    // Both states are remembered, so they survive recomposition; onAction writes them and the
    // block below reads them.
    val showDialog = remember { mutableStateOf(false) }
    val dialogType = remember { mutableStateOf("LockedLesson") }
    val viewModel: LessonDetailViewModel = viewModel(
      factory = remember {
        // The factory is remembered, so it is built once per entry and the subscription flag is
        // read only at that point. The id is cut at the first hyphen: "412-tea-house" gives "412",
        // and an id with no hyphen is used whole.
        LessonDetailViewModelFactory(
          documentId = route.documentId.split("-").firstOrNull() ?: route.documentId,
          userLessonService = userLessonService,
          contentFetchService = ContentFetchServiceImpl(context),
          showParentCollection = false,
          showBookmarkAndDownload = true,
          isSubscribed = UserManager.isSubscribed(context),
          context = context,
        )
      }
    )
    val onBack: () -> Unit = remember(navController, context) {
      {
        // When there is nothing to pop, as when the screen was opened straight from a link, the
        // hosting Activity is finished instead; a non-Activity context does nothing.
        if (!navController.popBackStackIfPossible()) {
          (context as? Activity)?.finish()
        }
      }
    }
    val onAction: (ContentType) -> Unit = remember(viewModel, context, navController) {
      { action ->
        when (action) {
          // Unlike the factory, this reads the subscription state again at tap time.
          ContentType.Document -> viewModel.openReadingList(context, navController, UserManager.isSubscribed(context))
          ContentType.Audiobook -> viewModel.openLesson(context, navController)
          ContentType.Collection -> viewModel.openParentCollection(navController)
          ContentType.PartnerBanner -> {
            val doc = viewModel.state.value.document
            // The author page opens only once the document has loaded and has a non-empty author;
            // the tap is logged before the browser intent starts.
            if (doc != null && !doc.author.isNullOrEmpty()) {
              val url = AuthorImageUrls.authorPageUrl(doc.author)
              Analytics.logTapAuthorBanner(doc.author)
              context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
          }
          ContentType.PremiumDialog -> {
            // The type is set before the flag so the dialog composes with the matching text.
            dialogType.value = "LockedLesson"
            showDialog.value = true
          }
          ContentType.PremiumDownloadDialog -> {
            dialogType.value = "Download"
            showDialog.value = true
          }
        }
      }
    }
    LessonDetailsView(
      viewModel = viewModel,
      onBackClick = onBack,
      onContentClick = onAction,
    )
    if (showDialog.value) {
      // Every value other than "Download" falls through to the locked-lesson wording, icon and
      // analytics category.
      val (description, icon, category) = if (dialogType.value == "Download") {
        Triple(
          stringResource(R.string.premium_dialog_description_download),
          R.string.ic_download_mode,
          Analytics.PremiumInfoCategory.DOWNLOAD
        )
      } else {
        Triple(
          stringResource(R.string.premium_dialog_description_lesson),
          R.string.ic_explanation,
          Analytics.PremiumInfoCategory.PREMIUM_LESSON
        )
      }
      // The MutableState itself is passed in, not its current value.
      PremiumDialog(
        showDialog,
        description,
        icon,
        category
      )
    }
  }
}

/**
 * Unlike a deep link, which falls back to DEEP_LINK, this records the caller's source on the
 * route.
 */
fun NavController.navigateToLesson(documentId: String, source: Source) {
  navigate(route = LessonDeepLinkRoute(documentId = documentId, source = source))
}
