/*
 * Renders a lesson list screen in Jetpack Compose. LocalLessonListView wraps LessonListView in a
 * Scaffold with a titled top bar, and passes LessonsListEmptyView as the footer for an empty list.
 * LessonListView layers a lazy list, a loading view and a collection menu in one Box.
 * populateLessonList fills the list from the view model and shows the footer only when the view
 * model reports no items. The empty view's button calls popBackStackIfPossible on the root
 * controller, then addReadTab on the tab controller.
 */
package app.homescreen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.compose.SizeMode
import app.compose.regularButton
import app.compose.TopBar
import app.dictionary.views.AppTheme
import app.downloads.LessonListType
import app.navigation.addReadTab
import app.navigation.popBackStackIfPossible
import app.ui.image.MediumLessonItemView
import app.viewmodels.LessonListViewModel2
import app.viewmodels.LessonTypeViewModel
import components.LoadingView
import ui.components.CollectionOpenerMenu
import ui.navigation.rootNavControllerLocal
import ui.navigation.tabNavControllerLocal

@Composable
fun LessonListView(
  viewModel: LessonListViewModel2,
  navController: NavController,
  modifier: Modifier = Modifier,
  header: @Composable() (() -> Unit)? = null,
  footer: @Composable() (() -> Unit)? = null,
) {
  // The context is read here in composable scope because the LazyColumn content lambda is a plain
  // LazyListScope builder, where LocalContext.current cannot be read; it is passed down to each
  // row's click handler.
  val context = LocalContext.current
  run {
    // Box draws its children in order, so LoadingView and CollectionOpenerMenu are layered over
    // the list; LoadingView gets the same background and full size, so whatever it draws can hide
    // the rows beneath.
    Box(
        modifier
          .background(AppTheme.colors.background)
          .fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
      LazyColumn(
          Modifier.padding(top = 8.dp),
          content = {
            populateLessonList(header, viewModel, footer, navController, context, this)
          }
      )
      LoadingView(
          viewModel.isBusy(),
          Modifier
            .background(AppTheme.colors.background)
            .fillMaxSize()
      )
      CollectionOpenerMenu(viewModel.helper, navController)
    }
  }
}

// Adds the optional header, then either the footer (empty list) or one row per lesson.
private fun populateLessonList(
  header: @Composable() (() -> Unit)?,
  viewModel: LessonListViewModel2,
  footer: @Composable() (() -> Unit)?,
  navController: NavController,
  context: Context,
  lazyListScope: LazyListScope
) {
  if (header != null) {
    lazyListScope.item { header() }
  }
  if (viewModel.isEmpty()) {
    // A null footer still adds an item that draws nothing. With a header and an empty list, the
    // list holds two items: header, then footer.
    lazyListScope.item { footer?.invoke() }
  } else {
    lazyListScope.items(viewModel.items) { item ->
      MediumLessonItemView(
          item,
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clickable {
              // getItemState() is called inside the click lambda, so the state is read at the
              // moment of the tap, not when the row was composed.
              viewModel.openItem(item.getItemState(), navController, context)
            }
      )
    }
  }
}

@Composable
public fun LessonsListEmptyView(state: EmptyState? = null) {
  val rootNavController = rootNavControllerLocal.current
  val tabNavController = tabNavControllerLocal.current
  Column(
      Modifier
        .fillMaxWidth()
        .padding(32.dp)
        .padding(top = 32.dp),
      Arrangement.Top,
      Alignment.CenterHorizontally
  ) {
    // With a null state only this title is shown; the icon, hint and button below appear only when
    // a state is given.
    val text = state?.getTitle() ?: "No lessons found"
      Text(
              text,
                color = AppTheme.colors.text,
                style = AppTheme.typography.title
      )
    if (state != null) {
      Spacer(Modifier.height(8.dp))
      // The content description is null, so accessibility services treat the icon as decorative.
      Icon(
          painterResource(state.getIconRes()),
          null as String?,
          Modifier.size(24.dp),
          AppTheme.colors.text
      )
      Spacer(Modifier.height(8.dp))
        Text(
                  state.getHint(),
                  color = AppTheme.colors.text,
                  style = AppTheme.typography.body,
                  textAlign = TextAlign.Center
        )
      Spacer(Modifier.height(16.dp))
      regularButton("Find a Reading", SizeMode.NORMAL, onClick = {
        openFindReading(rootNavController, tabNavController)
      })
    }
  }
}

private fun openFindReading(
  rootNavController: NavController,
  tabNavController: NavController
) {
  // These act on two different controllers: the root back stack is popped first, then the tab
  // controller adds the read tab.
  rootNavController.popBackStackIfPossible()
  tabNavController.addReadTab()
}

@Composable
public fun LocalLessonListView(viewModel: LessonTypeViewModel, modifier: Modifier = Modifier) {
  val rootNavController = rootNavControllerLocal.current
  run {
    Scaffold(
        modifier,
        topBar = {
          TopBar(viewModel.lessonsType.title, { rootNavController.popBackStackIfPossible() })
        },
        content = {
          LessonListView(
              viewModel,
              rootNavController,
              Modifier
                .background(AppTheme.colors.background)
                .fillMaxSize()
                .padding(it),
              header = {},
              footer = {
                LessonsListEmptyView(viewModel.lessonsType.emptyState())
              },
          )
        }
    )
    return@run
  }
}

fun LessonListType.emptyState(): EmptyState {
  // This when is an expression with no else branch, so it must cover every LessonListType value; a
  // new value will not compile until it is mapped here.
  return when (this) {
    LessonListType.DOWNLOADED -> EmptyState.DOWNLOADED
    LessonListType.BOOKMARKED -> EmptyState.BOOKMARKED
  }
}
