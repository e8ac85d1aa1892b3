/*
 * Keeps UCP checkout sessions in one process-wide in-memory map, keyed by a random session id, and
 * runs each checkout step against it. Every change first resolves the session through open, which
 * drops expired sessions and rejects completed ones. It then edits the items or fulfillment and
 * ends in updateSession, which recomputes the totals and moves the expiry forward by the
 * configured timeout. Line items are priced from a product looked up in the entity index, and
 * completion freezes a checkout by setting its status. Sessions live only in this JVM and are lost
 * on restart.
 */
package com.dalteria.ucp.checkout;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dalteria.api.ucp.adapters.ProductToUCPAdapter;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.models.UCPCheckout;
import com.dalteria.ucp.models.UCPItem;

/**
 * The open UCP checkout sessions, kept in memory until they expire (after the session timeout of the UCP settings
 * without change): line items priced from the product catalog, fulfillment, totals and completion.
 */
public class CheckoutSessionManager {

	/**
	 * The single shared instance; the session map below is the state that all callers share.
	 */
	private static final CheckoutSessionManager instance = new CheckoutSessionManager();

	/**
	 * A concurrent map, so different sessions can be read and replaced from several threads.
	 * Changes to the fields of one checkout object are not synchronized here.
	 */
	private final Map<String, UCPCheckout> sessions = new ConcurrentHashMap<>();

	public static CheckoutSessionManager getInstance() {
		return instance;
	}

	/**
	 * Starts a new open session. A null collection id becomes 0, and the expiry is set from the
	 * configured timeout before the session is stored.
	 */
	public UCPCheckout createSession(Integer collectionId) {
		UCPCheckout checkout = new UCPCheckout();
		checkout.setSessionId(UUID.randomUUID().toString());
		checkout.setCollectionId(collectionId == null ? 0 : collectionId);
		checkout.setCreatedAt(Instant.now());
		touch(checkout);
		// Sweeps out every expired session on each creation, so abandoned sessions do not pile up
		// even when nobody reads them again. Sessions without an expiry are kept.
		sessions.values().removeIf(s -> s.getExpiresAt() != null && s.getExpiresAt().isBefore(Instant.now()));
		sessions.put(checkout.getSessionId(), checkout);
		return checkout;
	}

	/** The session, empty when unknown or expired (an expired session is dropped). */
	public Optional<UCPCheckout> getSession(String sessionId) {
		// A null id goes straight to empty, because ConcurrentHashMap rejects null keys.
		UCPCheckout checkout = sessionId == null ? null : sessions.get(sessionId);
		// Expiry is checked lazily on read: a session whose expiresAt lies in the past is removed
		// here and reported as missing.
		if (checkout != null && checkout.getExpiresAt() != null && checkout.getExpiresAt().isBefore(Instant.now())) {
			sessions.remove(sessionId);
			return Optional.empty();
		}
		return Optional.ofNullable(checkout);
	}

	/**
	 * Recalculates the totals before touching, so every stored checkout has a subtotal and total
	 * that match its items. Putting the same object back under its own id simply replaces the
	 * entry.
	 */
	public void updateSession(UCPCheckout checkout) {
		recalculate(checkout);
		touch(checkout);
		sessions.put(checkout.getSessionId(), checkout);
	}

	public void deleteSession(String sessionId) {
		sessions.remove(sessionId);
	}

	/** Adds the catalog item (or more of it when already in the checkout). */
	public UCPCheckout addLineItem(String sessionId, String itemId, int quantity) {
		// open throws for an unknown, expired or completed session, so nothing below runs in those
		// cases.
		UCPCheckout checkout = open(sessionId);
		// An item already in the cart has its quantity raised instead of getting a second line.
		// For example, 2 in the cart plus 3 gives one line of 5. A negative quantity lowers it,
		// and a sum of 0 or less removes the line.
		for (UCPCheckout.LineItem item : checkout.getLineItems()) {
			if (item.getItemId() != null && item.getItemId().equals(itemId)) {
				return updateLineItemQuantity(sessionId, item.getLineItemId(), item.getQuantity() + quantity);
			}
		}
		// The product is looked up only for a new line. An unknown item id throws
		// IllegalArgumentException and leaves the checkout unchanged.
		ProductEntity product = findProduct(itemId, checkout.getCollectionId())
				.orElseThrow(() -> new IllegalArgumentException("Item not found: " + itemId));
		checkout.getLineItems().add(ProductToUCPAdapter.toLineItem(product, quantity));
		updateSession(checkout);
		return checkout;
	}

	/** Sets the quantity of the line item; a quantity of 0 or less removes it. */
	public UCPCheckout updateLineItemQuantity(String sessionId, String lineItemId, int quantity) {
		// Checked before the session is opened, so the removal path also performs the open and
		// not-found checks.
		if (quantity <= 0) {
			return removeLineItem(sessionId, lineItemId);
		}
		UCPCheckout checkout = open(sessionId);
		// Matches on the line's own id, not on the catalog item id.
		UCPCheckout.LineItem item = checkout.getLineItems().stream().filter(li -> li.getLineItemId().equals(lineItemId))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("Line item not found: " + lineItemId));
		item.setQuantity(quantity);
		// The line total is unit price times quantity, for example 4.50 × 3 = 13.50 in the unit
		// price's currency. A line without a unit price keeps its old total.
		if (item.getUnitPrice() != null) {
			item.setTotalPrice(UCPItem.Price.of(item.getUnitPrice().getAmount() * quantity, item.getUnitPrice().getCurrency()));
		}
		updateSession(checkout);
		return checkout;
	}

	public UCPCheckout removeLineItem(String sessionId, String lineItemId) {
		UCPCheckout checkout = open(sessionId);
		// removeIf reports whether anything matched. An unknown line id therefore throws, and the
		// checkout is neither recalculated nor touched.
		if (!checkout.getLineItems().removeIf(li -> li.getLineItemId().equals(lineItemId))) {
			throw new IllegalArgumentException("Line item not found: " + lineItemId);
		}
		updateSession(checkout);
		return checkout;
	}

	/** Chooses a fulfillment method of the UCP settings and the destination. */
	public UCPCheckout setFulfillment(String sessionId, String methodId, UCPCheckout.Address destination) {
		UCPCheckout checkout = open(sessionId);
		// The method must exist in the UCP settings. The destination is stored as given, even when
		// it is null.
		UCPCheckout.FulfillmentMethod method = UCPConfig.getInstance().getFulfillmentMethodById(methodId)
				.orElseThrow(() -> new IllegalArgumentException("Unknown fulfillment method: " + methodId));
		// Replaces any earlier fulfillment. Its price enters the total in the recalculate that
		// follows.
		checkout.setFulfillment(new UCPCheckout.Fulfillment(method, destination));
		updateSession(checkout);
		return checkout;
	}

	/** Completes the checkout; it needs items and, once completed, cannot be completed again. */
	public UCPCheckout completeCheckout(String sessionId) {
		// Looks the session up directly and repeats the completed check itself. An already
		// completed or empty checkout throws IllegalStateException.
		UCPCheckout checkout = getSession(sessionId)
				.orElseThrow(() -> new IllegalArgumentException("Checkout session not found: " + sessionId));
		if (UCPCheckout.STATUS_COMPLETED.equals(checkout.getStatus())) {
			throw new IllegalStateException("The checkout is already completed");
		}
		if (checkout.getLineItems().isEmpty()) {
			throw new IllegalStateException("The checkout has no items");
		}
		// Totals are recomputed one last time, but the session is not touched, so completion does
		// not extend its expiry.
		recalculate(checkout);
		checkout.setStatus(UCPCheckout.STATUS_COMPLETED);
		// Only updatedAt changes. expiresAt stays, so a completed session still expires on its old
		// schedule.
		checkout.setUpdatedAt(Instant.now());
		return checkout;
	}

	/** Subtotal of the line items and total with the fulfillment price, in the currency of the items. */
	static void recalculate(UCPCheckout checkout) {
		double subtotal = 0;
		String currency = null;
		for (UCPCheckout.LineItem item : checkout.getLineItems()) {
			if (item.getTotalPrice() != null) {
				subtotal += item.getTotalPrice().getAmount();
				currency = currency != null ? currency : item.getTotalPrice().getCurrency();
			}
		}
		double total = subtotal;
		UCPCheckout.Fulfillment fulfillment = checkout.getFulfillment();
		if (fulfillment != null && fulfillment.getMethod() != null && fulfillment.getMethod().getPrice() != null) {
			total += fulfillment.getMethod().getPrice().getAmount();
			currency = currency != null ? currency : fulfillment.getMethod().getPrice().getCurrency();
		}
		checkout.setSubtotal(UCPItem.Price.of(subtotal, currency));
		checkout.setTotal(UCPItem.Price.of(total, currency));
	}

	/**
	 * The common guard for every change: it resolves the session like getSession and refuses
	 * completed checkouts with IllegalStateException.
	 */
	private UCPCheckout open(String sessionId) {
		UCPCheckout checkout = getSession(sessionId)
				.orElseThrow(() -> new IllegalArgumentException("Checkout session not found: " + sessionId));
		if (UCPCheckout.STATUS_COMPLETED.equals(checkout.getStatus())) {
			throw new IllegalStateException("The checkout is already completed");
		}
		return checkout;
	}

	/**
	 * Slides the expiry window: expiresAt becomes now plus the configured timeout in minutes, so a
	 * 30-minute setting keeps a session alive 30 minutes past its last change.
	 */
	private static void touch(UCPCheckout checkout) {
		Instant now = Instant.now();
		checkout.setUpdatedAt(now);
		checkout.setExpiresAt(now.plus(UCPConfig.getInstance().getSessionTimeoutMinutes(), ChronoUnit.MINUTES));
	}

	private static Optional<ProductEntity> findProduct(String itemId, int collectionId) {
		// Uses the shared entity indexer when the product graph settings are available; otherwise
		// it builds one on the shared search client.
		ProductEntityIndexer indexer = ProductKGConfig.isAvailable() ? ProductKGConfig.getInstance().getEntityIndexer()
				: new ProductEntityIndexer(OpensearchJavaClient.getInstance().getClient());
		// Tries the item id as an entity id first, then as a product id within the session's
		// collection, which is passed as a string.
		Optional<ProductEntity> product = indexer.getEntity(itemId);
		return product.isPresent() ? product : indexer.findByProductId(itemId, String.valueOf(collectionId));
	}
}
