// Stand-in for the app's own HTTP API, which can't be had here. JDK only; it serves the jokes,
// images and categories of the plain files beside it (mensagens.tsv, imagens.tsv, categorias.tsv),
// keeps share counts in memory and draws each image as a small solid-colour PNG.
// Run from the project's root: java stubs/api/ApiServer.java [port]   (default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Serves JSON over HTTP from data loaded once at construction: /token issues a random token for
 * any non-empty username and password, and /mensagens, /imagens and /compartilhar require one of
 * those tokens as the token parameter, while /imagem/<id>.png needs none. List requests are
 * filtered by ativo, texto and categoria_id, sorted descending by id or by shares then id, and
 * split into pages of ten. Query and POST form parameters are merged, with body values replacing
 * query ones. Any RuntimeException from parsing becomes a 400 response carrying its message.
 */
public class ApiServer {

    static final int POR_PAGINA = 10;

    static class Item {
        int id;
        boolean ativo;
        int compartilhamentos;
        List<Integer> categorias = new ArrayList<>();
        String texto;
    }

    final Map<Integer, String> categorias = new HashMap<>();
    final List<Item> mensagens;
    final List<Item> imagens;
    final Set<String> tokens = new HashSet<>();

    ApiServer(Path dir) throws IOException {
        for (String[] linha : ler(dir.resolve("categorias.tsv"))) {
            categorias.put(Integer.parseInt(linha[0]), linha[1]);
        }
        mensagens = itens(dir.resolve("mensagens.tsv"));
        imagens = itens(dir.resolve("imagens.tsv"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = new ApiServer(Path.of(args.length > 1 ? args[1] : "stubs/api"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // One dispatcher thread: requests are handled one at a time, so the data need no locks.
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (RuntimeException e) {
                api.send(exchange, 400, "{\"erro\":\"" + json(String.valueOf(e.getMessage())) + "\"}");
            }
        });
        server.start();
        System.out.println("API stand-in listening on http://localhost:" + port + "/");
    }

    static List<String[]> ler(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\t"))
                .collect(Collectors.toList());
    }

    // Each line: id, ativo (1 or 0), compartilhamentos, category ids joined by commas, texto.
    static List<Item> itens(Path file) throws IOException {
        List<Item> itens = new ArrayList<>();
        for (String[] linha : ler(file)) {
            Item item = new Item();
            item.id = Integer.parseInt(linha[0]);
            item.ativo = linha[1].equals("1");
            item.compartilhamentos = Integer.parseInt(linha[2]);
            for (String c : linha[3].split(",")) {
                if (!c.isEmpty()) {
                    item.categorias.add(Integer.parseInt(c));
                }
            }
            item.texto = linha[4];
            itens.add(item);
        }
        return itens;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.equals("/token")) {
            if (params.getOrDefault("username", "").isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                send(exchange, 400, "{\"erro\":\"username e password sao obrigatorios\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        } else if (path.startsWith("/imagem/") && path.endsWith(".png")) {
            Item imagem = find(imagens, path.substring("/imagem/".length(), path.length() - ".png".length()));
            if (imagem == null) {
                send(exchange, 404, "{\"erro\":\"imagem nao encontrada\"}");
                return;
            }
            byte[] png = png(imagem.id);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        } else if (!tokens.contains(params.get("token"))) {
            send(exchange, 401, "{\"erro\":\"token invalido\"}");
        } else if (path.equals("/mensagens")) {
            send(exchange, 200, lista(mensagens, params, "mensagens", "MensagemCategorias", null));
        } else if (path.equals("/imagens")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/imagem/";
            send(exchange, 200, lista(imagens, params, "imagens", "ImagemCategorias", base));
        } else if (path.equals("/compartilhar")) {
            Item item = find("image".equals(params.get("tipo")) ? imagens : mensagens, params.get("id"));
            if (item == null) {
                send(exchange, 404, "{\"erro\":\"conteudo nao encontrado\"}");
                return;
            }
            item.compartilhamentos++;
            send(exchange, 200, "{\"compartilhamentos\":" + item.compartilhamentos + "}");
        } else {
            send(exchange, 404, "{\"erro\":\"nao encontrado\"}");
        }
    }

    // One page of the filtered rows; an image row (base not null) also carries its url.
    String lista(List<Item> todos, Map<String, String> params, String nome, String nomeCategorias, String base) {
        String texto = params.getOrDefault("texto", "").toLowerCase(Locale.ROOT);
        String ativo = params.get("ativo");
        String categoria = params.get("categoria_id");
        List<Item> itens = todos.stream()
                .filter(i -> ativo == null || i.ativo == ativo.equals("1"))
                .filter(i -> i.texto.toLowerCase(Locale.ROOT).contains(texto))
                .filter(i -> categoria == null || i.categorias.contains(Integer.parseInt(categoria)))
                .collect(Collectors.toList());
        Comparator<Item> ordem = Comparator.comparingInt((Item i) -> i.id);
        if ("compartilhamentos".equals(params.get("ordenar_por"))) {
            ordem = Comparator.comparingInt((Item i) -> i.compartilhamentos).thenComparing(ordem);
        }
        itens.sort(ordem.reversed());
        int pagina = Integer.parseInt(params.getOrDefault("pagina", "1"));
        List<String> linhas = new ArrayList<>();
        for (int p = Math.max(0, (pagina - 1) * POR_PAGINA); p < Math.min(itens.size(), pagina * POR_PAGINA); p++) {
            Item item = itens.get(p);
            String cats = item.categorias.stream()
                    .map(c -> "{\"id\":" + c + ",\"nome\":\"" + json(categorias.get(c)) + "\"}")
                    .collect(Collectors.joining(","));
            linhas.add("{\"id\":" + item.id + ",\"texto\":\"" + json(item.texto) + "\",\"compartilhamentos\":"
                    + item.compartilhamentos + (base == null ? "" : ",\"url\":\"" + base + item.id + ".png\"")
                    + ",\"" + nomeCategorias + "\":[" + cats + "]}");
        }
        return "{\"" + nome + "\":[" + String.join(",", linhas) + "],\"pagination\":{\"pagina\":" + pagina
                + ",\"por_pagina\":" + POR_PAGINA + ",\"total\":" + itens.size() + "}}";
    }

    static Item find(List<Item> itens, String id) {
        for (Item item : itens) {
            if (String.valueOf(item.id).equals(id)) {
                return item;
            }
        }
        return null;
    }

    static byte[] png(int id) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(id * 0.13f % 1f, 0.7f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String par : encoded.split("&")) {
                int eq = par.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(par.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
