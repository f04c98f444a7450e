/*
 * Exercises QueryCardMenage's default and delete actions on two cards added for one rider at
 * company 1, listing the cards again with QueryCards after each change. cards() collects the list
 * on success and returns an empty list on error, and both outcomes end the wait through a done
 * flag. manage records done or the error's message. Card ids are read from one listing and then
 * used for the actions that follow, so which listing a step reads matters.
 */
package org.ta.easy.queries.payment.wayforpay;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.SignIn;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;

import dispatch.DispatchServer;

/**
 * Managing saved cards: another card made the default, a card deleted, and a card the server
 * does not know refused with its message, as is the card list of a sign-in it no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryCardMenageTest {
    private static final String PHONE = "+380500000701";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    private static Options options() {
        return new Options(TaxiService.getInstance(), Customer.getInstance());
    }

    private static List<Cards> cards() throws InterruptedException {
        final List<Cards> list = new ArrayList<>();
        // A separate flag ends the wait, because an error and an empty successful list both leave
        // the list empty.
        final boolean[] done = {false};
        new QueryCards(options(), new QueryCards.OnWfpCardsListener() {
            @Override public void onSuccess(List<Cards> array) { list.addAll(array); done[0] = true; }
            @Override public void onError(Exception e) { done[0] = true; }
        });
        SignIn.idleUntil(() -> done[0]);
        return list;
    }

    private static String manage(int cardId, QueryCardMenage.Action action) throws InterruptedException {
        final List<String> calls = new ArrayList<>();
        new QueryCardMenage(options(), cardId, action, new QueryCardMenage.OnWfpSetDefaultListener() {
            @Override public void onSuccess() { calls.add("done"); }
            @Override public void onError(Exception e) { calls.add(e.getMessage()); }
        });
        SignIn.idleUntil(() -> !calls.isEmpty());
        return calls.toString();
    }

    @Test
    public void defaultMovesCardsGoAndUnknownCardsAreRefused() throws Exception {
        SignIn.signIn(1, PHONE);
        DispatchServer.addCard(1, PHONE, "4111111111111111");
        DispatchServer.addCard(1, PHONE, "5555555555554444");
        // Index 0 is the 4111 card, as the check after deleting it shows.
        List<Cards> cards = cards();

        // Makes the second card the default; the next listing must show only it as default.
        assertEquals("[done]", manage(cards.get(1).getId(), QueryCardMenage.Action.DEFAULT));
        cards = cards();
        assertEquals("false true", cards.get(0).isDefault() + " " + cards.get(1).isDefault());

        // cards holds the listing taken after the default change, and index 0 is still the 4111
        // card there.
        assertEquals("[done]", manage(cards.get(0).getId(), QueryCardMenage.Action.DELETE));
        // Only the 5555 card remains, masked to its first six and last four digits.
        assertEquals("555555******4444", cards().get(0).getCardNumber());
        // Deleting the same id again is refused with the server's message.
        assertEquals("[Card not found]", manage(cards.get(0).getId(), QueryCardMenage.Action.DELETE));

        // The rider asks a code on another phone: the server no longer knows this one.
        SignIn.askCode(1, PHONE);
        final List<String> calls = new ArrayList<>();
        new QueryCards(options(), new QueryCards.OnWfpCardsListener() {
            @Override public void onSuccess(List<Cards> array) { calls.add(array.size() + " cards"); }
            @Override public void onError(Exception e) { calls.add(e.getMessage()); }
        });
        SignIn.idleUntil(() -> !calls.isEmpty());
        // With the phone no longer known, the list request fails with Not authorized instead of
        // returning cards.
        assertEquals("[Not authorized]", calls.toString());
    }
}
