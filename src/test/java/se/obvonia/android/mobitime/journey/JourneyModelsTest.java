/*
 * Checks the journey models on their own, without screens: the price cart's counting, capping and
 * output forms, a search's query string and its parsing back, the byte-stream and protocol-buffer
 * readers, Java serialization of a map path, and the rows the models write to the app's database.
 * Small builders make prices, points and queries with fixed values, so each expected string can be
 * worked out by hand from them.
 */
package se.obvonia.android.mobitime.journey;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.deeplink.DeeplinkActivity;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.journey.Models.JourneyStopArea;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.payment.PriceIndexCount;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/** J6: the journey models' rules, their stream forms and their rows in the database. */
@RunWith(RobolectricTestRunner.class)
public class JourneyModelsTest
{
	private static JourneyPrice price(String type, String name, long amount)
	{
		JourneyPrice price = new JourneyPrice();
		price.type = type;
		price.code = type;
		price.typename = name;
		// Amounts are in hundredths of the currency: 3200 is shown as 32.00 SEK.
		price.amount = amount;
		price.currency = "SEK";
		return price;
	}

	private static LayerPoint point(String id, String name)
	{
		// Region 1 with fixed coordinates, which later have to survive a round trip through the
		// query string.
		return new LayerPoint(0, 1, 57781500, 14160200, 0, LayerPoint.COORDINATE_TYPE_WGS84, id, name, LayerPoint.TYPE_SAID, 0);
	}

	private static JourneyQuery query(LayerPoint from, LayerPoint to)
	{
		JourneyQuery query = new JourneyQuery();
		query.regionId = 1;
		query.from = from;
		query.to = to;
		query.date = "2026-12-16";
		query.time = "10:00";
		query.timeType = "ARR";
		return query;
	}

	@Test
	public void priceCartCountsTotalsAndWritesTheChosenTickets()
	{
		JourneyPriceCart cart = new JourneyPriceCart(new JourneyPrice[]{price("A", "Adult", 3200), price("C", "Child", 2000)});
		cart.init(Arrays.asList(new RegionJourneyTicketCode(1, 2, 0, "A", 0), new RegionJourneyTicketCode(1, 1, 0, "C", 0)));
		// The counts come from the remembered codes, 2 A and 1 C, which makes a total of 3.
		assertEquals(3, cart.getTotalCount());
		// 2 × 3200 + 1 × 2000 = 8400.
		assertEquals(8400, cart.getTotalPrice());
		assertEquals("84.00 SEK (2 Adult, 1 Child)", cart.toFullPrice());
		// Too many tickets are taken off the last kinds first.
		cart.cap(2);
		// Capping the cart at 2 takes the one Child off first, which leaves 2 × 3200 = 6400.
		assertEquals("64.00 SEK (2 Adult)", cart.toFullPrice());

		List<RegionJourneyTicketCode> chosen = new ArrayList<>();
		cart.addToList(1, 0, chosen);
		chosen.add(new RegionJourneyTicketCode(1, 0, 1, "C", 0));
		// The cart adds its A:2, and the C:0 added by hand still appears in the GET parameter.
		assertEquals("t&c=A:2&c=C:0", JourneyPriceCart.toGetParameter("t&", "c", chosen));
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		JourneyPriceCart.writeToPB(7, out, chosen, null);
		ProtocolBufferInput[] written = new ProtocolBufferInput(out.toByteArray()).getProtocolBufferInputArray(7);
		// Of the two chosen tickets only one entry is written, the A, so the ticket with a count
		// of 0 is left out of the protocol-buffer form.
		assertEquals(1, written.length);
		assertEquals("A", written[0].getString(PriceIndexCount.KEY_CODE));

		// With nothing remembered, one of the first kind is chosen.
		JourneyPriceCart fresh = new JourneyPriceCart(new JourneyPrice[]{price("A", "Adult", 3200)});
		fresh.init(null);
		// init(null) falls back to a single ticket of the first kind.
		assertEquals("32.00 SEK (1 Adult)", fresh.toFullPrice());
	}

	@Test
	public void queryStringReadsBackAsTheSameSearch() throws Exception
	{
		// The name holds &, %, + and spaces, so escaping has to survive the whole round trip.
		JourneyQuery query = query(point("1001", "Park & Ride 50% + more"), point("1007", "Arena"));
		Region region = new Region(1);
		// With these flags, the number 1234 goes into the query as lt; with flags cleared it goes
		// in as tm; with no region at all, no tm appears.
		region.flags = 0x400;
		String string = query.getQuery(region, 1234);
		// The colon in the time is percent-encoded as %3A.
		assertTrue(string, string.endsWith("&date=2026-12-16&time=10%3A00&timetype=ARR&lt=1234&b=1&a=9"));
		region.flags = 0;
		assertTrue(query.getQuery(region, 1234).contains("&tm=1234&"));
		assertFalse(query.getQuery(null, 0).contains("tm="));

		// The query is parsed as part of a full URI, the way a deep link arrives.
		JourneyQuery back = JourneyQuery.createFromQueryStrings(DeeplinkActivity.splitQuery(Uri.parse("https://d0.api.stub.test/x" + string)));
		assertEquals(query, back);
		assertEquals("Park & Ride 50% + more", back.from.name);
		assertEquals("ARR", back.timeType);
		// The from point's first coordinate comes back as it was put in.
		assertEquals(57781500, back.from.c1);
	}

	@Test
	public void modelsReadBackWhatIsWritten() throws Exception
	{
		JourneyQuery query = query(point("1001", "Central Station"), point("1007", "Arena"));
		// Round trip through the byte form the query writes itself.
		JourneyQuery back = new JourneyQuery(new ByteArrayInput(query.getByteArrayOutput().toByteArray()));
		assertEquals(query, back);
		assertEquals("10:00", back.time);
		assertEquals(LayerPoint.COORDINATE_TYPE_WGS84, back.to.coordType);

		// A stored path: bounds and absolute points, then its child paths.
		ByteArrayOutput content = new ByteArrayOutput();
		// The content is the coordinates key followed by a counted block of signed 32-bit values;
		// the whole content is counted again as the stored form.
		content.writeUPacked(JourneyMapPath.KEY_COORDINATES);
		ByteArrayOutput points = new ByteArrayOutput();
		for (int v : new int[]{57500000, 14250000, 57750000, 14125000})
			points.writeS32(v);
		content.writePCountedByteArrayOutput(points);
		ByteArrayOutput stored = new ByteArrayOutput();
		stored.writePCountedByteArrayOutput(content);
		JourneyMapPath path = new JourneyMapPath(new ByteArrayInput(stored.toByteArray()));
		// The second pair, 57750000 and 14125000, reads back as 57.75 and 14.125, i.e. divided by
		// one million.
		assertEquals(new LatLng(57.75, 14.125), path.gps[1]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Java serialization keeps the points and the path's equality.
		new ObjectOutputStream(bytes).writeObject(path);
		JourneyMapPath copy = (JourneyMapPath) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(path.gps[1], copy.gps[1]);
		assertEquals(path, copy);
		assertEquals(path, path);

		// A line in its stream form: a walk, with no notes.
		ByteArrayOutput line = new ByteArrayOutput();
		// The fields go in the order the stream reader takes them; the null counted block at the
		// end leaves notes null.
		line.writeString("Walk");
		line.writePCountedByteArray(ByteArrayOutput.getBytes("0"));
		line.writeString("Arena");
		line.writeString("Walk");
		line.writePCountedByteArrayOutput(null);
		JourneyLine walk = new JourneyLine(new ByteArrayInput(line.toByteArray()));
		assertTrue(walk.isWalkingLink());
		assertNull(walk.notes);
		// A line sent without its type is no walk.
		assertFalse(new JourneyLine(new ProtocolBufferInput(new ProtocolBufferOutput().write(1, "3").toByteArray())).isWalkingLink());

		ByteArrayOutput area = new ByteArrayOutput();
		// The reader skips this first string, and the stop point is the third string.
		area.writeString("skipped");
		area.writeString("Central Station");
		area.writeString("A");
		JourneyStopArea stopArea = new JourneyStopArea(new ByteArrayInput(area.toByteArray()));
		assertEquals("A", stopArea.stoppoint);
		// The same stop area in protocol-buffer form, with a nested coordinate under key 8.
		JourneyStopArea placed = new JourneyStopArea(new ProtocolBufferInput(new ProtocolBufferOutput().write(7, "Central Station").write(2, "A")
				.write(8, new ProtocolBufferOutput().write(Coordinate.KEY_LATITUDE, 57.7815).write(Coordinate.KEY_LONGITUDE, 14.1602)).toByteArray()));
		// The byte form carries no coordinates, yet the two are equal and hash alike, so neither
		// equality nor the hash depends on the location.
		assertEquals(stopArea, placed);
		assertEquals(1, new java.util.HashSet<>(Arrays.asList(stopArea, placed)).size());
		assertEquals(14.1602, placed.getLocation().getLongitude(), 1e-9);
	}

	@Test
	public void pointsQueriesAndPricesAreStoredAndFound() throws Exception
	{
		SQLiteDatabase db = MobiTimeDBOpenHelper.getInstance().getWritableDatabase();
		JourneyQuery older = query(point("1001", "Central Station"), point("1007", "Arena"));
		older.Create(db);
		JourneyQuery newer = query(point("1003", "Library"), point("1007", "Arena"));
		// The short sleep gives the second search a later stored time, so the newest-first order
		// of getQueries is decided.
		Thread.sleep(5);
		newer.Create(db);
		List<JourneyQuery> queries = JourneyQuery.getQueries(MobiTimeDBOpenHelper.getInstance());
		assertEquals(Arrays.asList(newer, older), queries);
		assertEquals("Library", queries.get(0).from.name);
		// Forgetting a search forgets its end points.
		queries.get(1).Delete(db);
		// Deleting the older search also removes its from point from the multi table.
		assertNull(LayerPoint.FindFromMulti(db, queries.get(1).from.id));

		// A region keeps one row per point in the single table.
		LayerPoint library = point("1003", "Library");
		library.CreateSingleTable(db);
		// Saving the same point id again replaces the row, so one row remains and it has the later
		// name.
		point("1003", "Library (north)").CreateSingleTable(db);
		List<LayerPoint> kept = LayerPoint.getLayerPoints(MobiTimeDBOpenHelper.getInstance(), 1);
		assertEquals(1, kept.size());
		assertEquals("Library (north)", kept.get(0).name);

		JourneyPrice adult = price("A", "Adult", 3200);
		adult.Create(db);
		// Create gives the price the id that Find then uses.
		JourneyPrice found = JourneyPrice.Find(db, adult.id);
		assertEquals(3200, found.amount);
		assertEquals("Adult", found.typename);
	}
}
