/*
 * Checks the static JSON parsers of five REST clients against fixtures written with single quotes,
 * which j() turns into JSON. The fixtures nest: CARGO embeds ANA as its creator, and the proposal
 * fixtures embed CARGO and SHIPPER, so single calls exercise parsers that descend into one
 * another. The first test round-trips a Cargo. It reads the JSON body that CargoRestClient.create
 * put on the started service intent, adds the fields the server would add, and parses it back. The
 * RestApiManager singleton is cleared by reflection before and after each test.
 */
package com.velrilix.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velrilix.dto.Cargo;
import com.velrilix.dto.Checkpoint;
import com.velrilix.dto.City;
import com.velrilix.dto.Client;
import com.velrilix.dto.Proposal;
import com.velrilix.dto.Shipper;
import com.velrilix.dto.User;
import com.velrilix.dto.VehicleType;
import com.velrilix.rest.RestApiManager;
import com.velrilix.rest.RestIntentService;
import com.velrilix.view.chat.Message;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five REST clients' parsers on JSON shaped as the server stand-in writes it. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Two UTC instants with millisecond precision. at() turns them into Dates, so the parsers must
     * keep both the zone and the milliseconds, such as the .250 in T2.
     */
    private static final String T1 = "2030-05-01T14:30:00.000Z", T2 = "2030-05-02T08:05:09.250Z";
    /**
     * A complete client user. It appears as a cargo's creator, as a proposal's cargoCreator, and
     * as a chat message sender.
     */
    private static final String ANA = "{'_id':'c1','type':'client','name':'Ana','email':'ana@x.co',"
            + "'mobilePhone':'3001112222','photoURL':'http://localhost:8787/files/a.png'}";
    /**
     * Points are strings in [longitude, latitude] order: pointStart holds -74.0721 first while the
     * start latitude is 4.711. Checkpoint locations use the same order but as numbers. vehicleType
     * is a bare id string.
     */
    private static final String CARGO = "{'_id':'k1','cityStart':'Bogotá','cityFinish':'Medellín',"
            + "'comments':'Frágil','type':'Muebles','vehicleType':'3','deliverAt':'" + T1 + "','weight':1200.0,"
            + "'pointStart':['-74.0721','4.711'],'pointFinish':['-75.5636','6.2518'],'state':'started',"
            + "'selectedProposal':'p1','createdAt':'" + T2 + "','creator':" + ANA + ",'checkpoints':["
            + "{'location':[-74.5,5.1],'createdAt':'" + T2 + "'},{'location':[-75.0,5.9],'createdAt':'" + T2 + "'}]}";
    /**
     * A complete shipper, with a list of vehicle type ids and two lists of references with two
     * entries each.
     */
    private static final String SHIPPER = "{'_id':'s1','type':'shipper','name':'Luis','email':'luis@x.co',"
            + "'mobilePhone':'3105550000','vehicleTypes':['1','3'],'address':'Cra 7 # 10-20','phone':'6012345',"
            + "'bodywork':'Estacas','plate':'ABC123','brand':'Chevrolet','model':'2015','colour':'Rojo',"
            + "'satellite':true,'idCardNumber':'1020304050','active':true,'createAt':'" + T2 + "',"
            + "'comercialReferences':[{'name':'Trans SA','address':'Calle 1','phone':'111'},"
            + "{'name':'Fletes Ltda','address':'Calle 2','phone':'222'}],"
            + "'familyReferences':[{'name':'Rosa','address':'Calle 3','phone':'333'},"
            + "{'name':'Pedro','address':'Calle 4','phone':'444'}]}";

    /**
     * Every single quote becomes a double quote, so no fixture value can contain an apostrophe.
     */
    private static String j(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static Date at(String iso) {
        return new Date(Instant.parse(iso).toEpochMilli());
    }

    /**
     * Clears the private static mInstance field so that no test sees a RestApiManager left behind
     * by another.
     */
    private static void resetApiManager() throws Exception {
        Field f = RestApiManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetApiManager();
    }

    @After
    public void tearDown() throws Exception {
        resetApiManager();
    }

    @Test
    public void cargoPostedByTheAppParsesBackWithItsRouteAndDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Cargo cargo = new Cargo();
        City start = new City(), finish = new City();
        start.setDescription("Bogotá");
        start.setLatitude(4.711);
        start.setLongitude(-74.0721);
        finish.setDescription("Medellín");
        finish.setLatitude(6.2518);
        finish.setLongitude(-75.5636);
        VehicleType type = new VehicleType();
        type.setId("3");
        cargo.setCityStart(start);
        cargo.setCityFinish(finish);
        cargo.setVehicleType(type);
        cargo.setTypeCargo("Muebles");
        cargo.setComments("Frágil");
        cargo.setWeight(1200);
        cargo.setDeliverAt(at(T1));
        new CargoRestClient().create(app, null, cargo);
        // create() starts a service rather than making a request here. The intent it built is read
        // back from the shadow application to get its JSON body.
        Intent sent = shadowOf(app).getNextStartedService();
        // what the server keeps from the body, plus the fields it adds
        JSONObject json = new JSONObject(sent.getStringExtra(RestIntentService.EXTRA_PARAMS_JSON));
        // Adds the id, state, creator and empty checkpoints that the server's reply would carry.
        json.put("_id", "k9").put("state", "open").put("creator", new JSONObject(j(ANA)))
                .put("checkpoints", new org.json.JSONArray());

        // Serialises and re-parses the object, so the parser reads plain JSON and not the object
        // the test edited.
        Cargo back = CargoRestClient.parseCargo(new JSONObject(json.toString()));
        assertEquals("k9", back.getId());
        assertEquals("Bogotá", back.getCityStart().getDescription());
        assertEquals(4.711, back.getCityStart().getLatitude(), 1e-9);
        assertEquals(-74.0721, back.getCityStart().getLongitude(), 1e-9);
        assertEquals("Medellín", back.getCityFinish().getDescription());
        assertEquals(6.2518, back.getCityFinish().getLatitude(), 1e-9);
        assertEquals(-75.5636, back.getCityFinish().getLongitude(), 1e-9);
        assertEquals(at(T1), back.getDeliverAt());
        assertEquals(1200f, back.getWeight(), 0f);
        assertEquals("3", back.getVehicleType().getId());
        assertEquals("Muebles", back.getTypeCargo());
        assertEquals("Frágil", back.getComments());
        assertEquals("c1", back.getClient().getId());
        // An empty checkpoints array gives an empty list, not null.
        assertTrue(back.getCheckpoints().isEmpty());
    }

    @Test
    public void cargoListKeepsStateCheckpointsAndClient() {
        // A second cargo derived from CARGO: creator is just the id 'c2', the id is k2, the state
        // is open and selectedProposal is removed. The parser must accept a creator given either
        // as an object or as an id.
        String byId = CARGO.replace("'creator':" + ANA, "'creator':'c2'").replace("'k1'", "'k2'")
                .replace(",'selectedProposal':'p1'", "").replace("'started'", "'open'");
        List<Cargo> list = CargoRestClient.parseCargos(j("[" + CARGO + "," + byId + "]"));
        assertEquals(2, list.size());
        Cargo c = list.get(0);
        assertEquals("k1", c.getId());
        assertEquals("started", c.getState());
        assertEquals("p1", c.getSelectedProposal());
        Client client = c.getClient();
        assertEquals("c1", client.getId());
        assertEquals("Ana", client.getName());
        assertEquals("ana@x.co", client.getEmail());
        assertEquals("http://localhost:8787/files/a.png", client.getUrlPicture());
        List<Checkpoint> cps = c.getCheckpoints();
        assertEquals(2, cps.size());
        // The checkpoint [-74.5, 5.1] yields latitude 5.1 and longitude -74.5.
        assertEquals(5.1, cps.get(0).getLatitude(), 1e-9);
        assertEquals(-74.5, cps.get(0).getLongitude(), 1e-9);
        assertEquals(5.9, cps.get(1).getLatitude(), 1e-9);
        assertEquals(at(T2), cps.get(1).getCreatedAt());
        Cargo d = list.get(1);
        assertEquals("k2", d.getId());
        assertEquals("open", d.getState());
        // A missing selectedProposal key reads as null.
        assertNull(d.getSelectedProposal());
        assertEquals("c2", d.getClient().getId());
    }

    @Test
    public void shipperProposalListCarriesCargoAndItsClient() {
        // The first proposal names its creator by the id 's1' and embeds the whole CARGO as its
        // cargo.
        String p = "{'_id':'p1','price':150000.5,'creator':'s1','cargo':" + CARGO
                + ",'createdAt':'" + T2 + "','cargoCreator':" + ANA + "}";
        // Only the proposal-level creator matches 's1', because CARGO's creator is the ANA object.
        // Replacing 'p1' also changes the embedded cargo's selectedProposal to p2.
        String withShipper = p.replace("'p1'", "'p2'").replace("'creator':'s1'", "'creator':" + SHIPPER);
        List<Proposal> list = ProposalRestClient.ParseProposals(j("[" + p + "," + withShipper + "]"));
        assertEquals(2, list.size());
        Proposal prop = list.get(0);
        assertEquals("p1", prop.getId());
        assertEquals(150000.5, prop.getPrice(), 1e-9);
        assertEquals("s1", prop.getShipper().getId());
        assertEquals("k1", prop.getCargo().getId());
        assertEquals("started", prop.getCargo().getState());
        assertEquals("p1", prop.getCargo().getSelectedProposal());
        assertEquals("c1", prop.getCargo().getClient().getId());
        assertEquals("Ana", prop.getCargo().getClient().getName());
        assertEquals("p2", list.get(1).getId());
        // The client comes from the nested cargo's creator object.
        assertEquals("c1", list.get(1).getCargo().getClient().getId());
    }

    @Test
    public void cargoProposalsCarryTheirShippers() {
        // Drops CARGO's closing brace and appends a proposals array. Each proposal has a full
        // SHIPPER as creator, the second with its id changed to s2, and names its cargo only by
        // the id 'k1'.
        String cargo = CARGO.substring(0, CARGO.length() - 1) + ",'proposals':[{'_id':'p1','price':90000,"
                + "'creator':" + SHIPPER + ",'cargo':'k1','createdAt':'" + T2 + "'},{'_id':'p2','price':85000,"
                + "'creator':" + SHIPPER.replace("'s1'", "'s2'") + ",'cargo':'k1','createdAt':'" + T2 + "'}]}";
        List<Proposal> list = ProposalRestClient.ParseProposalsFromCargo(j(cargo));
        assertEquals(2, list.size());
        Proposal p = list.get(1);
        assertEquals("p2", p.getId());
        // An integer price in the JSON reads back as the same double.
        assertEquals(85000, p.getPrice(), 1e-9);
        assertEquals("k1", p.getCargo().getId());
        Shipper s = p.getShipper();
        assertEquals("s2", s.getId());
        assertEquals("Luis", s.getName());
        assertEquals("ABC123", s.getPlaca());
        assertEquals(2, s.getVehicleTypes().size());
        // Each vehicle type id string ends up as the description of a VehicleType, so "3" is read
        // through getDescription.
        assertEquals("3", s.getVehicleTypes().get(1).getDescription());
    }

    @Test
    public void loginReplyDecidesClientOrShipper() {
        // The type field alone decides whether a Client or a Shipper is built.
        User client = UserRestClient.mappingClientUser(j("{'_id':'c1','type':'client'}"));
        assertTrue(client instanceof Client);
        assertEquals("c1", client.getId());
        User shipper = UserRestClient.mappingClientUser(j("{'_id':'s1','type':'shipper'}"));
        assertTrue(shipper instanceof Shipper);
        assertEquals("s1", shipper.getId());
    }

    @Test
    public void fullUserReadsShipperProfileAndClient() {
        // JSON keys map onto differently named getters, for example address to getDireccion and
        // familyReferences to getPersonalReferences.
        Shipper s = (Shipper) UserRestClient.parseFullUser(j(SHIPPER));
        assertEquals("s1", s.getId());
        assertEquals("Luis", s.getName());
        assertEquals("luis@x.co", s.getEmail());
        assertEquals("3105550000", s.getMobile());
        assertEquals("Cra 7 # 10-20", s.getDireccion());
        assertEquals("6012345", s.getPhone());
        assertEquals("Estacas", s.getTipoCarroceria());
        assertEquals("Chevrolet", s.getMarca());
        assertEquals("2015", s.getModelo());
        assertEquals("Rojo", s.getColor());
        assertTrue(s.isSatelite());
        assertEquals("1020304050", s.getNroCedula());
        assertEquals("1", s.getVehicleTypes().get(0).getDescription());
        assertEquals(2, s.getComercialReferences().size());
        assertEquals("Fletes Ltda", s.getComercialReferences().get(1).getName());
        assertEquals("222", s.getComercialReferences().get(1).getPhone());
        assertEquals(2, s.getPersonalReferences().size());
        assertEquals("Rosa", s.getPersonalReferences().get(0).getName());
        assertEquals("Calle 3", s.getPersonalReferences().get(0).getAddress());

        User c = UserRestClient.parseFullUser(j(ANA));
        assertTrue(c instanceof Client);
        assertEquals("c1", c.getId());
        assertEquals("Ana", c.getName());
        assertEquals("ana@x.co", c.getEmail());
        assertEquals("3001112222", c.getMobile());
        assertEquals("http://localhost:8787/files/a.png", c.getUrlPicture());
    }

    @Test
    public void chatMessagesWithTextOrLocation() {
        // Messages sit under a messages key. One carries text and the other a [longitude,
        // latitude] location.
        List<Message> list = ChatRestClient.parseMessages(j("{'messages':["
                + "{'_id':'m1','sender':'c1','createdAt':'" + T1 + "','message':'Hola'},"
                + "{'_id':'m2','sender':'s1','createdAt':'" + T2 + "','location':[-74.08,4.6]}]}"));
        assertEquals(2, list.size());
        assertEquals("m1", list.get(0).getId());
        assertEquals("c1", list.get(0).getSender());
        assertEquals("Hola", list.get(0).getMessage());
        assertEquals(at(T1), list.get(0).getCreatedAt());
        // A message with no location key has a null location.
        assertNull(list.get(0).getLocation());
        assertEquals("s1", list.get(1).getSender());
        assertEquals(4.6, list.get(1).getLocation().getLat(), 1e-9);
        assertEquals(-74.08, list.get(1).getLocation().getLng(), 1e-9);

        // Here the sender is a full user object, and only its id is kept.
        Message posted = ChatRestClient.parseMessage(j("{'_id':'m3','sender':" + ANA
                + ",'createdAt':'" + T2 + "','message':'Listo'}"));
        assertEquals("m3", posted.getId());
        assertEquals("c1", posted.getSender());
        assertEquals("Listo", posted.getMessage());
        assertEquals(at(T2), posted.getCreatedAt());
    }

    @Test
    public void vehicleTypeCatalogue() {
        // The catalogue uses the key id, not _id as the other fixtures do.
        List<VehicleType> types = ShipperRestClient.parseVehiclesTypes(
                j("[{'id':'1','description':'Camioneta'},{'id':'2','description':'Furgón'},"
                        + "{'id':'7','description':'Cama baja'}]"));
        assertEquals(3, types.size());
        assertEquals("1", types.get(0).getId());
        assertEquals("Camioneta", types.get(0).getDescription());
        assertEquals("7", types.get(2).getId());
        assertEquals("Cama baja", types.get(2).getDescription());
    }
}
