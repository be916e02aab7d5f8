/*
 * Decides and draws the Home tab. homeHeroKind reduces the check cards and the account action to
 * one hero kind, HomeScreen lays out the hero, the to-dos, the cards, the migration card and the
 * promo in one lazy list, and HomeHero turns the kind into a status, a title, a subtitle and an
 * optional click. The cards come from the view model's flow, so each new emission recomputes the
 * hero. The same hero kind picks both the colour-like status and the texts, so a new kind must be
 * added to every when in HomeHero.
 */
package com.pelrotia.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrotia.R
import com.pelrotia.license.AccountAction
import com.pelrotia.license.TodoItem
import com.pelrotia.license.TodoKind
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.theme.TabLayout

/** What the hero at the top of the Home tab says; SIGN_IN and RENEW lead to the account pages. */
enum class HomeHeroKind {
    CHECKING,
    SIGN_IN,
    RENEW,
    REBOOT,
    SETUP,
    ALMOST,
    READY,
}

/**
 * The first match wins: a running check, then the account, then a pending reboot, then the worst
 * card status.
 */
internal fun homeHeroKind(cards: List<CheckCard>, accountAction: AccountAction): HomeHeroKind {
    // One card still running wins over everything, including a signed-out account, so the hero
    // shows CHECKING until every card has a final status.
    if (cards.any { it.status == CheckStatus.CHECKING }) return HomeHeroKind.CHECKING
    when (accountAction) {
        AccountAction.SIGN_IN -> return HomeHeroKind.SIGN_IN
        AccountAction.RENEW -> return HomeHeroKind.RENEW
        AccountAction.NONE -> Unit
    }
    // Null when there is no MIRROR card or it has no state; then no reboot hero is possible and
    // only the card statuses decide.
    val mirror = cards.firstOrNull { it.id == CheckId.MIRROR }?.mirrorState
    return when {
        mirror == MirrorState.NEEDS_REBOOT || mirror == MirrorState.NEEDS_REBOOT_CORE ||
            mirror == MirrorState.REBOOT_PENDING -> HomeHeroKind.REBOOT
        // Example: statuses [OK, WARNING, ACTION] give SETUP, not ALMOST, because a blocking or
        // actionable card is checked before any warning.
        cards.any { it.status == CheckStatus.ACTION || it.status == CheckStatus.BLOCKED } -> HomeHeroKind.SETUP
        cards.any { it.status == CheckStatus.WARNING } -> HomeHeroKind.ALMOST
        else -> HomeHeroKind.READY
    }
}

/**
 * Home tab: the hero, the renewal to-dos, one status card per check, the migration card and the
 * promo. Entering the tab starts a health check round; nothing else starts one.
 */
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onCardClick: (CheckCard) -> Unit,
    onHeroClick: (HomeHeroKind) -> Unit,
    todos: List<TodoItem>,
    onTodoClick: (TodoKind) -> Unit,
    accountAction: AccountAction,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so a hidden tab stops receiving card
    // updates.
    val cards by vm.cards.collectAsStateWithLifecycle()
    // Keyed on vm, so refresh runs when the screen enters composition or the view model instance
    // changes, not on each recomposition.
    LaunchedEffect(vm) { vm.refresh() }
    val hero = homeHeroKind(cards, accountAction)
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = TabLayout.ContentInsetH,
            end = TabLayout.ContentInsetH,
            top = TabLayout.CardInsetV,
            bottom = TabLayout.ContentInsetBottom,
        ),
    ) {
        item { HomeHero(hero, cards, onHeroClick) }
        items(todos) { todo ->
            KmCard(
                modifier = Modifier.padding(vertical = TabLayout.CardInsetV),
                onClick = { onTodoClick(todo.kind) },
            ) {
                Text(
                    stringResource(
                        when (todo.kind) {
                            TodoKind.RENEW_SOON -> R.string.todo_renew_soon
                            TodoKind.RENEW_EXPIRED -> R.string.todo_renew_expired
                        },
                    ),
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // Keyed by id so each card keeps its place and state across refreshes; ids must be unique
        // within the list, since LazyColumn rejects a repeated key.
        items(cards, key = { it.id }) { card -> StatusCard(card, onCardClick) }
        // A finished migration step can change what the cards show.
        item { MigrationCard(onStepFinished = vm::refresh) }
        item { composePromoCardItem() }
    }
}

@Composable
private fun HomeHero(kind: HomeHeroKind, cards: List<CheckCard>, onClick: (HomeHeroKind) -> Unit) {
    // Counts every card that is neither OK nor CHECKING. Example: WARNING, BLOCKED and OK give 2,
    // which feeds the SETUP and ALMOST subtitle.
    val attention = cards.count { it.status != CheckStatus.OK && it.status != CheckStatus.CHECKING }
    // A pending reboot is shown with the warning look, like ALMOST, while the account and setup
    // heroes share the action look.
    val status = when (kind) {
        HomeHeroKind.CHECKING -> CheckStatus.CHECKING
        HomeHeroKind.SIGN_IN, HomeHeroKind.RENEW, HomeHeroKind.SETUP -> CheckStatus.ACTION
        HomeHeroKind.REBOOT, HomeHeroKind.ALMOST -> CheckStatus.WARNING
        HomeHeroKind.READY -> CheckStatus.OK
    }
    val title = stringResource(
        when (kind) {
            HomeHeroKind.CHECKING -> R.string.hero_checking_title
            HomeHeroKind.SIGN_IN -> R.string.hero_signin_title
            // RENEW reuses the account page's renew string as its title instead of a hero-specific
            // one.
            HomeHeroKind.RENEW -> R.string.account_renew
            HomeHeroKind.REBOOT -> R.string.hero_reboot_title
            HomeHeroKind.SETUP -> R.string.hero_setup_title
            HomeHeroKind.ALMOST -> R.string.hero_almost_title
            HomeHeroKind.READY -> R.string.hero_ready_title
        },
    )
    val reason = when (kind) {
        HomeHeroKind.CHECKING -> stringResource(R.string.hero_checking_sub)
        HomeHeroKind.SIGN_IN -> stringResource(R.string.hero_signin_sub)
        HomeHeroKind.RENEW -> stringResource(R.string.hero_renew_sub)
        HomeHeroKind.REBOOT -> stringResource(R.string.hero_need_reboot_sub)
        HomeHeroKind.SETUP, HomeHeroKind.ALMOST ->
            pluralStringResource(R.plurals.hero_attention_sub, attention, attention)
        HomeHeroKind.READY -> stringResource(R.string.hero_ready_sub)
    }
    // Only the account heroes lead somewhere; the others point at the cards below.
    val clickable = kind == HomeHeroKind.SIGN_IN || kind == HomeHeroKind.RENEW
    // Passing null for onClick, rather than a no-op, is what leaves the other heroes without a
    // click.
    StatusHero(status, title, reason, onClick = if (clickable) ({ onClick(kind) }) else null)
}
